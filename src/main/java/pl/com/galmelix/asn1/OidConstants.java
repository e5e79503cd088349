package pl.com.galmelix.asn1;

/**
 * Object identifiers of the standards that the ASN.1 structures use.
 */
public class OidConstants {

	/** Private key usage period (RFC 5280), the validity period of an attribute certificate's attribute. */
	public static final String VALIDITY_PERIOD = "2.5.29.16";

	/** Signing time (RFC 5652). */
	public static final String SIGNING_TIME = "1.2.840.113549.1.9.5";

	/** Key usage extension (RFC 5280). */
	public static final String KEY_USAGE = "2.5.29.15";

	/** Qualified certificate statements extension (RFC 3739). */
	public static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";

	/** QcCompliance statement (ETSI EN 319 412-5). */
	public static final String QC_COMPLIANCE = "0.4.0.1862.1.1";

	/** QcSSCD statement: the key is on a qualified signature creation device (ETSI EN 319 412-5). */
	public static final String QC_SSCD = "0.4.0.1862.1.4";

	/** Subject serial number attribute (X.520). */
	public static final String SERIAL_NUMBER = "2.5.4.5";

	/** Country name attribute (X.520). */
	public static final String COUNTRY_NAME = "2.5.4.6";

	/** OCSP response as other revocation info (RFC 5940). */
	public static final String OCSP_RESPONSE_REVOCATION = "1.3.6.1.5.5.7.16.2";

	/** Subject key identifier extension (RFC 5280). */
	public static final String SUBJECT_KEY_IDENTIFIER = "2.5.29.14";

	/** Subject directory attributes extension (RFC 5280). */
	public static final String SUBJECT_DIRECTORY_ATTRIBUTES = "2.5.29.9";
}
