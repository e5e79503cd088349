package pl.com.galmelix.localstore;

/**
 * Kind of the revocation data used to check a certificate.
 */
public enum RevocationType {
	/**
	 * Constant order fixes ordinal(); reordering changes stored or compared ordinals.
	 */
	CRL,
	OCSP
}
