/*
 * Writes a sequence of certificate ids and, when given, a sequence of policies inside one DER
 * SEQUENCE. It only encodes, and SigningCertificateV2 reuses it unchanged.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * The signing-certificate attribute value (SigningCertificate, RFC 5035): the
 * SEQUENCE of the ESSCertIDs (SHA-1 certificate hashes) and optional policies.
 */
public class OctetStringWrapper implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final SEQUENCE certs;
	private final SEQUENCE policies;

	public OctetStringWrapper(SEQUENCE certs) {
		this(certs, null);
	}

	public OctetStringWrapper(SEQUENCE certs, SEQUENCE policies) {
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
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(certs);
		// Unlike CommitmentTypeIndication, this class still writes an empty policies sequence;
		// only null leaves it out.
		if (policies != null) {
			seq.addElement(policies);
		}
		seq.encode(implicitTag, ostream);
	}
}
