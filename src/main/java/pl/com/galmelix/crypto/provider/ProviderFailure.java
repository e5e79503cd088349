package pl.com.galmelix.crypto.provider;

import pl.com.galmelix.crypto.common.utils.CryptoException;

/**
 * Błąd wykonania operacji w dostawcy kluczy prywatnych (podpis, generacja klucza, żądanie certyfikatu).
 */
public class ProviderFailure extends CryptoException {

	private static final long serialVersionUID = -2209684417305529862L;

	/**
	 * The message and code go straight to CryptoException.
	 */
	public ProviderFailure(String message, int code) {
		super(message, code);
	}

	public ProviderFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
