package pl.com.galmelix.asn1;

import org.mozilla.jss.asn1.SEQUENCE;

/**
 * The signing-certificate-v2 attribute value (SigningCertificateV2, RFC 5035): the same
 * SEQUENCE as SigningCertificate, of ESSCertIDv2s (certificate hashes of any algorithm) and optional policies.
 */
public class SigningCertificateV2 extends OctetStringWrapper {

	/**
	 * This encodes exactly like its parent; only the Java type tells v1 from v2.
	 */
	public SigningCertificateV2(SEQUENCE certs) {
		super(certs);
	}

	public SigningCertificateV2(SEQUENCE certs, SEQUENCE policies) {
		super(certs, policies);
	}
}
