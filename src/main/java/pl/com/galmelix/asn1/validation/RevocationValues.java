/*
 * Builds the revocation-values SEQUENCE at encode time from three optional parts, wrapping each
 * present part in an explicit context tag.
 */
package pl.com.galmelix.asn1.validation;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * The revocation-values attribute of CAdES (RFC 5126): CRLs [0], OCSP responses
 * [1] and other values [2], each optional and explicitly tagged.
 */
public class RevocationValues implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final CrlList crlValues;
	private final SEQUENCE ocspValues;
	private final ASN1Value otherValues;

	public RevocationValues(CrlList crlValues, SEQUENCE ocspValues, ASN1Value otherValues) {
		this.crlValues = crlValues;
		this.ocspValues = ocspValues;
		this.otherValues = otherValues;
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
		// A new SEQUENCE is assembled on each call, and a null part is simply skipped; with all
		// three null the result is an empty SEQUENCE.
		SEQUENCE seq = new SEQUENCE();
		if (crlValues != null) {
			seq.addElement(new EXPLICIT(new Tag(0L), crlValues));
		}
		if (ocspValues != null) {
			seq.addElement(new EXPLICIT(new Tag(1L), ocspValues));
		}
		if (otherValues != null) {
			seq.addElement(new EXPLICIT(new Tag(2L), otherValues));
		}
		// Example: with only ocspValues set the output is SEQUENCE { [1] { ocsp SEQUENCE } };
		// implicitTag replaces only the outer SEQUENCE tag.
		seq.encode(implicitTag, ostream);
	}
}
