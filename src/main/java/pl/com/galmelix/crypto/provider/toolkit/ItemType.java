package pl.com.galmelix.crypto.provider.toolkit;

/**
 * Kinds of toolkit storage items.
 */
public enum ItemType {
	/** a certificate with its key on the token */
	CERTIFICATE_TYPE,
	/** a data object */
	DATA_TYPE,
	/** a data object holding a certificate */
	DATA_TYPE_CERT
}
