package pl.com.galmelix.x509;

/**
 * Outcome of a certificate check: OK valid, BAD revoked, NOT_COMPLETED could not be checked.
 */
public enum VerificationStatus {
	OK,
	BAD,
	/**
	 * Default status of a VerificationResult until a check sets another.
	 */
	NOT_COMPLETED
}
