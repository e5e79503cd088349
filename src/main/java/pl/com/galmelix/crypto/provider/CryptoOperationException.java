/*
 * Reports a failure of the provider's native library, as a message with a numeric code or with the
 * underlying cause, both passed unchanged to ProviderFailure.
 */
package pl.com.galmelix.crypto.provider;

/**
 * Błąd operacji kryptograficznej zgłoszony przez bibliotekę systemową dostawcy.
 */
public class CryptoOperationException extends ProviderFailure {

	private static final long serialVersionUID = 6620143728457716354L;

	public CryptoOperationException(String message, int code) {
		super(message, code);
	}

	public CryptoOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
