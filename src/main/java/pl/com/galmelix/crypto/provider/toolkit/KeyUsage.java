package pl.com.galmelix.crypto.provider.toolkit;

/**
 * Usage of a key pair on the token.
 */
public enum KeyUsage {
	/** signing (digitalSignature) */
	DIGITAL_SIGNATURE,
	/** encryption (keyEncipherment, dataEncipherment) */
	ENCIPHERMENT,
	/** both signing and encryption */
	BOTH;

	/**
	 * @return true if the key may sign.
	 */
	public boolean isForSignature() {
		// BOTH passes both checks; a new constant would pass both unless it is excluded here too.
		return this != ENCIPHERMENT;
	}

	/**
	 * @return true if the key may encrypt.
	 */
	public boolean isForEncipherment() {
		return this != DIGITAL_SIGNATURE;
	}
}
