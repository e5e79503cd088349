/*
 * Checks that a passphrase-keyed cipher from PublicProvider.initCipher gives back the plaintext
 * when the same transformation and passphrase decrypt what it encrypted.
 */
package pl.com.galmelix.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class PublicProviderTest {

	@Test
	void passphraseCipherWithModeAndPaddingDecryptsWhatItEncrypted() throws Exception {
		PublicProvider provider = new PublicProvider();
		byte[] data = "data under a passphrase".getBytes(StandardCharsets.UTF_8);

		byte[] encrypted = provider.initCipher("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, "passphrase").doFinal(data);

		// A ciphertext equal to the input would mean nothing was transformed, so the round trip
		// alone would not be enough.
		assertFalse(Arrays.equals(data, encrypted));
		// The decrypting cipher is built afresh and is given no IV, so this passes only if
		// initCipher derives the same key and parameters from the passphrase alone.
		assertArrayEquals(data, provider.initCipher("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, "passphrase").doFinal(encrypted));
	}
}
