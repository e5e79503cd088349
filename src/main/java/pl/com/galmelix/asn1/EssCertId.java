package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;

/**
 * The id of a signing certificate (ESSCertID, RFC 5035): the SHA-1 hash of the
 * certificate and its optional issuer and serial number.
 */
public class EssCertId implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final OCTET_STRING certHash;
	private final CertIssuerSerial issuerSerial;

	/**
	 * The issuerSerial may be null.
	 */
	public EssCertId(OCTET_STRING certHash, CertIssuerSerial issuerSerial) {
		this.certHash = certHash;
		this.issuerSerial = issuerSerial;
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
		seq.addElement(certHash);
		// A null issuerSerial is left out, so the encoding then holds only the hash.
		if (issuerSerial != null) {
			seq.addElement(issuerSerial);
		}
		seq.encode(implicitTag, ostream);
	}
}
