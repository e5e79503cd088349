package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ac;

/**
 * The signing-certificate-v2 attribute value (SigningCertificateV2, RFC 5035): the
 * SEQUENCE of the ESSCertIDv2s (certificate hashes of any algorithm) and optional policies.
 */
public class SigningCertificateV2 implements ASN1Value {

	public static final Tag TAG = ac.e;

	private final SEQUENCE certs;
	private final SEQUENCE policies;

	public SigningCertificateV2(SEQUENCE certs) {
		this(certs, null);
	}

	public SigningCertificateV2(SEQUENCE certs, SEQUENCE policies) {
		this.certs = certs;
		this.policies = policies;
	}

	public SEQUENCE getCerts() {
		return certs;
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ac seq = new ac();
		seq.a(certs);
		if (policies != null) {
			seq.a(policies);
		}
		seq.encode(implicitTag, ostream);
	}
}
