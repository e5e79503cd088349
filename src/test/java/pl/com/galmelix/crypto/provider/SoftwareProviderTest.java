package pl.com.galmelix.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the software provider does before a key file is opened. Opening one goes through
 * KeyStoreSource.loadKeyStore, whose key store type is hidden (README, list of jobs); signing is tested
 * with a token's key (SmartCardAdapterTest, SigningAdapterTest).
 */
class SoftwareProviderTest {

	@Test
	void missingKeyFileCannotBeOpened(@TempDir Path dir) {
		SoftwareProvider provider = new SoftwareProvider("software");
		provider.addKeyFile(dir.resolve("missing.p12").toUri());

		assertThrows(IOException.class, provider::open);
	}

	@Test
	void keyFileThatCannotBeOpenedGivesALockedEntry(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("not-a-key-store.p12"), "no key store".getBytes(StandardCharsets.US_ASCII));
		SoftwareProvider provider = new SoftwareProvider("software");
		provider.addKeyFile(file.toUri());

		List<KeyCertInfo> keys = provider.getKeyCertList();
		assertEquals(1, keys.size());
		KeyCertInfo kci = keys.get(0);
		assertTrue(kci.isLocked());
		assertSame(provider, kci.getPrivateProvider());
		assertTrue(kci.getSlotName().endsWith(file.toFile().getCanonicalPath()));
		// a password that does not open the file leaves the entry locked
		assertTrue(!kci.unLock("any".toCharArray()) && kci.isLocked());
	}

	@Test
	void base64StreamsRoundTrip() throws Exception {
		PublicProvider publicProvider = new PublicProvider();
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		byte[] text = publicProvider.binToB64(new java.io.ByteArrayInputStream(data), 16);
		String[] lines = new String(text, StandardCharsets.US_ASCII).split("\n");
		assertEquals(64, lines[0].length());
		assertArrayEquals(data, publicProvider.b64ToBin(text));
		assertArrayEquals(data, publicProvider.b64ToBin(java.util.Base64.getEncoder().encodeToString(data)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream encoder = new Base64EncodingStream(new java.io.PrintStream(out))) {
			encoder.write(data, 0, 1);
			encoder.write(data, 1, data.length - 1);
		}
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), out.toString("US-ASCII"));
	}
}
