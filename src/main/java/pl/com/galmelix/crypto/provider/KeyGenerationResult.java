package pl.com.galmelix.crypto.provider;

/**
 * Wynik generacji klucza: opis nowego klucza, a w danych wyniku - żądanie certyfikatu, jeśli powstało.
 */
public class KeyGenerationResult extends KeyOperationResult {

	/**
	 * Null until a provider sets it.
	 */
	private KeyCertInfo keyCertInfo = null;

	public KeyCertInfo getKeyCertInfo() {
		return keyCertInfo;
	}

	public void setKeyCertInfo(KeyCertInfo keyCertInfo) {
		this.keyCertInfo = keyCertInfo;
	}
}
