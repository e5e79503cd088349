/*
 * Checks the global Settings. The tests cover the instance built from the shipped settings,
 * replacing that instance from an XML string, and writing a hardware provider configuration and
 * provider settings to XML.
 */
package pl.com.galmelix.crypto.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galmelix.xml.XmlException;

class SettingsTest {

	@Test
	void shippedSettingsGiveAnEmptyLocalStoreAndDefaultAlgorithms() {
		Settings settings = Settings.getInstance();
		assertNotNull(settings.getLocalStore());
		// The shipped settings list no CA certificates, so the local store starts empty.
		assertTrue(settings.getLocalStore().getCACerts().isEmpty());
		assertNotNull(settings.getAlgorithms());
	}

	@Test
	void settingsReadFromBufferBecomeGlobalAndNameTheStoreFolder(@TempDir Path dir) throws Exception {
		// The folder attribute is the temporary directory, so getFolder can be compared with that
		// directory's string form.
		Settings settings = Settings.readGlobalSettingsFromBuffer(
				"<Settings><LocalStore folder=\"" + dir + "\"/></Settings>");
		// The parsed settings are not only returned but become the instance that getInstance hands
		// out.
		assertSame(settings, Settings.getInstance());
		assertEquals(dir.toString(), settings.getLocalStore().getFolder());

		// An unclosed root element is not well-formed XML and must end in XmlException.
		assertThrows(XmlException.class, () -> Settings.readGlobalSettingsFromBuffer("<Settings>"));
	}

	@Test
	void providerSettingsAreWrittenWithTheirSlotAndValue() throws Exception {
		HardwareProviderConfig config = new HardwareProviderConfig();
		config.setName(new ProviderName("token"));
		pl.com.galmelix.xml.tasks.URI location = new pl.com.galmelix.xml.tasks.URI();
		location.setValue("file:///usr/lib/module.so");
		config.setLocation(location);
		config.setSlot(new Slot(4242));
		// The slot number must appear in the provider's XML text.
		assertTrue(new String(config.toXml("", "UTF-8"), StandardCharsets.UTF_8).contains("4242"));

		// the value is written once, as the value element's text
		ProviderSettings settings = new ProviderSettings();
		settings.setValue("provider-value");
		String xml = new String(settings.serialize("UTF-8"), StandardCharsets.UTF_8);
		// Equal first and last indexes mean the value occurs at most once; the next assertion
		// makes sure it occurs at all.
		assertEquals(xml.indexOf("provider-value"), xml.lastIndexOf("provider-value"));
		assertTrue(xml.contains("provider-value"));
	}
}
