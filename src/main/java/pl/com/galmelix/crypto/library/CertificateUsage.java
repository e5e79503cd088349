package pl.com.galmelix.crypto.library;

/**
 * What the key of a certificate may be used for.
 */
public enum CertificateUsage {
	SIGNATURES,
	ENCRYPTION,
	/**
	 * One value for a key allowed both uses, not a combination of the other two.
	 */
	SIGNATURES_AND_ENCRYPTION
}
