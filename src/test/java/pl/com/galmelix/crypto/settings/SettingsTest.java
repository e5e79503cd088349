package pl.com.galmelix.crypto.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galmelix.xml.XmlException;

class SettingsTest {

	/**
	 * Settings.getInstance is global and the other test here replaces it, so this holds only while
	 * no settings were read into it first.
	 */
	@Test
	void shippedSettingsGiveAnEmptyLocalStoreAndDefaultAlgorithms() {
		Settings settings = Settings.getInstance();
		assertNotNull(settings.getLocalStore());
		assertTrue(settings.getLocalStore().getCACerts().isEmpty());
		assertNotNull(settings.getAlgorithms());
	}

	@Test
	void settingsReadFromBufferBecomeGlobalAndNameTheStoreFolder(@TempDir Path dir) throws Exception {
		Settings settings = Settings.readGlobalSettingsFromBuffer(
				"<Settings><LocalStore folder=\"" + dir + "\"/></Settings>");
		// Reading from a buffer makes the result the global instance, so getInstance returns that
		// same object.
		assertSame(settings, Settings.getInstance());
		assertEquals(dir.toString(), settings.getLocalStore().getFolder());

		// An unclosed root element is not XML, so reading it throws XmlException.
		assertThrows(XmlException.class, () -> Settings.readGlobalSettingsFromBuffer("<Settings>"));
	}
}
