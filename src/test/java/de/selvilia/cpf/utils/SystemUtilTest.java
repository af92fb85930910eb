package de.selvilia.cpf.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SystemUtilTest {
	@Test
	void onlyNamesWithAPictureExtensionArePictures() {
		assertTrue(SystemUtil.isImage("Photo.JPG"));
		assertFalse(SystemUtil.isImage(".bashrc"));
		assertFalse(SystemUtil.isImage("name."));
		assertFalse(SystemUtil.isImage("notes.txt"));
	}
}
