package pl.com.galmelix.crypto.provider.interfaces;

import pl.com.galmelix.crypto.provider.KeyCertInfo;

/**
 * Dostawca kluczy, których użycie wymaga wcześniejszego odblokowania hasłem.
 */
public interface ILockedPrivateProvider {

	/**
	 * Odblokowuje klucz.
	 *
	 * @param password hasło
	 * @param keyCertInfo klucz do odblokowania
	 * @return true, gdy klucz został odblokowany
	 */
	boolean unlock(char[] password, KeyCertInfo keyCertInfo);
}
