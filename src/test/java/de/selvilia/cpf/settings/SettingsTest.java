/*
 * Around each test the real settings file is set aside, so every test starts without one and the
 * real file comes back afterwards. The test saves through the shared instance and reads back
 * through fresh Settings objects, each of which reads the file as a new start would.
 */
package de.selvilia.cpf.settings;

import static de.selvilia.cpf.TestSupport.backupSettings;
import static de.selvilia.cpf.TestSupport.restoreSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
	@BeforeEach
	void keepRealSettings() throws Exception {
		backupSettings();
	}

	@AfterEach
	void putRealSettingsBack() throws Exception {
		restoreSettings();
	}

	@Test
	void savedSettingsAreReadBackAtTheNextStart() {
		// With no file, the token has its default, the empty string.
		assertEquals("", new Settings().getConfig().getDropBoxAuthToken());

		AppConfig config = Settings.getInstance().getConfig();
		config.setDropBoxAuthToken("saved-token");
		config.setSyncInterval(5000);
		config.setEnableFullscreenMode(false);
		Settings.getInstance().saveConfig(config);

		AppConfig loaded = new Settings().getConfig();
		assertEquals("saved-token", loaded.getDropBoxAuthToken());
		assertEquals(5000, loaded.getSyncInterval());
		assertFalse(loaded.isEnableFullscreenMode());
	}
}
