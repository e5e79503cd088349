/*
 * Holds an OCSP response type OID and the response it labels, and converts them to and from a DER
 * SEQUENCE. The response is kept as raw encoded bytes: decoding takes it out of its OCTET STRING
 * and encoding puts it back. RevocationEntry relies on this when it reads or writes an OCSP
 * response.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;

/**
 * The response of an OCSP answer (ResponseBytes, RFC 6960): its type and the
 * encoded response (as a BasicOCSPResponse), carried in an OCTET STRING.
 */
public class ResponseBytes implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(OBJECT_IDENTIFIER.getTemplate());
			fields.addElement(OCTET_STRING.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			// The OCTET STRING's contents are themselves a DER value, so they are kept as an ANY
			// rather than as plain bytes.
			return new ResponseBytes((OBJECT_IDENTIFIER) seq.elementAt(0), new ANY(((OCTET_STRING) seq.elementAt(1)).toByteArray()));
		}
	};

	private final OBJECT_IDENTIFIER responseType;
	private final ANY response;

	public ResponseBytes(OBJECT_IDENTIFIER responseType, ANY response) {
		this.responseType = responseType;
		this.response = response;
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
		seq.addElement(responseType);
		// The stored encoding is wrapped in a new OCTET STRING, reversing the unwrapping done in
		// decode so that the value round-trips.
		seq.addElement(new OCTET_STRING(response.getEncoded()));
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
