/*
 * Passes one CertificateRevocationList through as an ASN1Value, taking its tag and both encodings
 * from the CRL itself.
 */
package pl.com.galmelix.asn1.validation;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;

import pl.com.galmelix.asn1.CertificateRevocationList;

/**
 * One CRL of a revocation-values attribute (a CertificateList, RFC 5280),
 * written with its own encoding.
 */
public class CrlValue implements ASN1Value {

	private final CertificateRevocationList crl;

	public CrlValue(CertificateRevocationList crl) {
		this.crl = crl;
	}

	public CertificateRevocationList getCrl() {
		return crl;
	}

	@Override
	public Tag getTag() {
		return crl.getTag();
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		// Calls the CRL's own default encoding rather than encode(getTag(), ...), so whatever the
		// CRL writes by default is kept unchanged.
		crl.encode(ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		crl.encode(implicitTag, ostream);
	}
}
