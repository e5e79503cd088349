/*
 * Checks that CAPIProvider$CRYPT_KEY_PROV_INFO.getProvParams reads cProvParam structures laid out
 * one after another in native memory, starting at rgProvParam.
 */
package pl.com.galmelix.crypto.provider.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sun.jna.platform.win32.WinCrypt;

class CapiKeyProviderInfoTest {

	@Test
	void providerParametersAreReadFromTheArrayOfStructures() {
		// toArray(2) backs both structures with one contiguous block, so params[1] sits right
		// after params[0], which is the layout rgProvParam is read with.
		WinCrypt.CRYPT_KEY_PROV_PARAM[] params = (WinCrypt.CRYPT_KEY_PROV_PARAM[]) new WinCrypt.CRYPT_KEY_PROV_PARAM().toArray(2);
		params[0].dwParam = 7;
		params[1].dwParam = 9;
		params[1].cbData = 4;
		// write() copies the Java field values into native memory; without it getProvParams would
		// not see the values set above.
		params[0].write();
		params[1].write();
		CAPIProvider$CRYPT_KEY_PROV_INFO info = new CAPIProvider$CRYPT_KEY_PROV_INFO();
		info.cProvParam = 2;
		info.rgProvParam = params[0].getPointer();

		WinCrypt.CRYPT_KEY_PROV_PARAM[] read = info.getProvParams();

		assertEquals(2, read.length);
		assertEquals(7, read[0].dwParam);
		assertEquals(9, read[1].dwParam);
		assertEquals(4, read[1].cbData);
	}
}
