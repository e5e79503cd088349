package pl.com.galmelix.asn1;

/**
 * Whether a certificate is qualified (ETSI EN 319 412-5) at a given time.
 */
public enum QualificationType {
	/** It states QcCompliance, is valid at the time and its issuer is known. */
	QUALIFIED,
	/** It does not state QcCompliance or is not valid at the time. */
	NOT_QUALIFIED,
	/** It states QcCompliance but its issuer is not in the local store. */
	UNKNOWN
}
