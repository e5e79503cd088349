package pl.com.galmelix.crypto.provider.toolkit;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Signature mechanisms of a token, with their PKCS#11 codes.
 */
public enum Mechanism {
	/**
	 * RSA_PKCS and ECDSA take data already hashed by the caller; the SHA*_RSA_PKCS mechanisms hash
	 * on the token.
	 */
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
}
