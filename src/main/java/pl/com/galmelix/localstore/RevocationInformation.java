package pl.com.galmelix.localstore;

/**
 * Revocation data (a CRL or an OCSP answer) used when a certificate was checked.
 */
public interface RevocationInformation {

	/**
	 * OCSPRevocationInfo returns OCSP; callers branch on this value.
	 */
	RevocationType getRevocationType();
}
