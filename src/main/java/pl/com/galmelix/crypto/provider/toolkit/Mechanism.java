package pl.com.galmelix.crypto.provider.toolkit;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Signature mechanisms of a token, with their PKCS#11 codes.
 */
public enum Mechanism {
	RSA_PKCS(PKCS11Constants.CKM_RSA_PKCS),
	SHA1_RSA_PKCS(PKCS11Constants.CKM_SHA1_RSA_PKCS),
	SHA256_RSA_PKCS(PKCS11Constants.CKM_SHA256_RSA_PKCS),
	SHA384_RSA_PKCS(PKCS11Constants.CKM_SHA384_RSA_PKCS),
	SHA512_RSA_PKCS(PKCS11Constants.CKM_SHA512_RSA_PKCS),
	ECDSA(PKCS11Constants.CKM_ECDSA);

	private final long code;

	private Mechanism(long code) {
		this.code = code;
	}

	/**
	 * @return the PKCS#11 mechanism code (CKM_...)
	 */
	public long getCode() {
		return code;
	}

	/**
	 * Finds the mechanism of a PKCS#11 code.
	 * 
	 * @param code - the CKM_ code
	 * @return the mechanism, or null if it is none of these.
	 */
	public static Mechanism fromCode(long code) {
		for (Mechanism mechanism : values()) {
			if (mechanism.code == code) {
				return mechanism;
			}
		}
		return null;
	}
}
