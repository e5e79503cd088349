/*
 * Reads a SEQUENCE of exactly two GeneralizedTime values and builds a TwoPartValue from them in
 * order. The field template is built once in the constructor, so one instance can be reused for
 * many decodes. TwoPartValue.TAG serves both for tag matching and as the default tag.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.GeneralizedTime;

/**
 * Decoder of a {@link TwoPartValue}: a SEQUENCE of two times.
 */
public class TwoPartValueDecoder implements ASN1Template {

	private final SequenceTemplate fields = new SequenceTemplate();

	public TwoPartValueDecoder() {
		// Both elements must be GeneralizedTime; an element of any other type does not match, and
		// decoding fails.
		fields.addElement(GeneralizedTime.getTemplate());
		fields.addElement(GeneralizedTime.getTemplate());
	}

	@Override
	public boolean tagMatch(Tag tag) {
		return TwoPartValue.TAG.equals(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return decode(TwoPartValue.TAG, istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
		// Element 0 becomes the first argument and element 1 the second.
		return new TwoPartValue((GeneralizedTime) seq.elementAt(0), (GeneralizedTime) seq.elementAt(1));
	}
}
