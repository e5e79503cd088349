package pl.com.galmelix.crypto.provider;

/**
 * Wynik operacji na kluczu wykonanej przez dostawcę.
 * Status: 0 - wykonano, 1 - błąd, 2 - brak dostawcy obsługującego klucz.
 */
public class KeyOperationResult {

	/**
	 * Defaults to 0 (done), so a result whose status is never set reads as success.
	 */
	private int status = 0;
	/**
	 * Null when the operation returned no data.
	 */
	private byte[] data = null;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return dane zwrócone przez operację (np. żądanie certyfikatu w DER) lub null
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
