package pl.com.galmelix.crypto.library;

/**
 * What a signing certificate is, as far as the qualification of a signature goes.
 */
public enum SupportedCertificateType {
	/** A qualified certificate. */
	QUALIFIED,
	/** Looks qualified, but the trusted list did not confirm it. */
	QUALIFIED_NON_CONFIRMED,
	/** A non-qualified certificate. */
	NONQUALIFIED,
	/** The certificate of a personal ID card (non-qualified). */
	NONQUALIFIED_OSOBISTY,
	/** The key is locked. */
	LOCKED,
	/** No certificate to tell from. */
	NON_DETERMINED
}
