/*
 * Checks that only names with a picture extension count as pictures. It also checks that
 * getAppFolderPath gives the folder above the classes folder when that path holds a space and an
 * umlaut, with the classes loaded from copies placed there.
 */
package de.selvilia.cpf.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selvilia.cpf.Main;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class SystemUtilTest {
	@Test
	void onlyNamesWithAPictureExtensionArePictures() {
		assertTrue(SystemUtil.isImage("Photo.JPG"));
		// A leading dot alone, or an empty extension after the last dot, gives no picture.
		assertFalse(SystemUtil.isImage(".bashrc"));
		assertFalse(SystemUtil.isImage("name."));
		assertFalse(SystemUtil.isImage("notes.txt"));
	}

	/**
	 * The settings file lies in this folder.
	 */
	@Test
	void theAppFolderOfAPathWithSpacesAndUmlautsIsThatFolder() throws Exception {
		Path classes = Path.of(System.getProperty("basedir"), "target", "App Ordner ä", "classes");
		for (Class<?> type : List.of(Main.class, SystemUtil.class)) {
			String name = type.getName().replace('.', '/') + ".class";
			Files.createDirectories(classes.resolve(name).getParent());
			Files.copy(Path.of(type.getResource("/" + name).toURI()), classes.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}

		URL log4j = LogManager.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, the test classpath is hidden: SystemUtil and Main
		// come from the copies, and log4j comes from its own location.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL(), log4j }, ClassLoader.getPlatformClassLoader())) {
			assertEquals(classes.getParent().toString(), loader.loadClass(SystemUtil.class.getName()).getMethod("getAppFolderPath").invoke(null));
		}
	}
}
