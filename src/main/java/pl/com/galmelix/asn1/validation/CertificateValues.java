/*
 * Wraps the SEQUENCE of path certificates as an ASN1Value under the universal SEQUENCE tag; both
 * encode methods write that SEQUENCE itself, adding no extra layer.
 */
package pl.com.galmelix.asn1.validation;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * The certificate-values attribute of CAdES (RFC 5126): the SEQUENCE of the
 * certificates of the path.
 */
public class CertificateValues implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final SEQUENCE certificates;

	public CertificateValues(SEQUENCE certificates) {
		this.certificates = certificates;
	}

	public SEQUENCE getCertificates() {
		return certificates;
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
		// The given tag replaces the SEQUENCE's own tag; a null certificates value, which the
		// constructor does not check, fails only here.
		certificates.encode(implicitTag, ostream);
	}
}
