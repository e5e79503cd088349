package pl.com.galmelix.asn1.envelope;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.AnyTemplate;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;

public class EnvelopeDecoder implements ASN1Template {
	private SequenceTemplate templateDecoder;

	public EnvelopeDecoder() {
		templateDecoder = new SequenceTemplate();
		templateDecoder.addElement(new SequenceOfTemplate(new AnyTemplate()));
		templateDecoder.addElement(new Tag(0L), new SequenceOfTemplate(new TimeIntervalTemplate()));
		templateDecoder.addElement(new Tag(1L), new SequenceOfTemplate(new TimeIntervalTemplate()));
	}

	/* (non-Javadoc)
	 * @see org.mozilla.jss.asn1.ASN1Template#tagMatch(org.mozilla.jss.asn1.Tag)
	 */
	@Override
	public boolean tagMatch(Tag tag) {
		return SignedEnvelope.TAG.equals(tag);
	}

	/* (non-Javadoc)
	 * @see org.mozilla.jss.asn1.ASN1Template#decode(java.io.InputStream)
	 */
	@Override
	public ASN1Value decode(InputStream istream) throws IOException,
			InvalidBERException {
		return decode(SignedEnvelope.TAG, istream);
	}

	/* (non-Javadoc)
	 * @see org.mozilla.jss.asn1.ASN1Template#decode(org.mozilla.jss.asn1.Tag, java.io.InputStream)
	 */
	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream)
			throws IOException, InvalidBERException {

		SEQUENCE decoded = (SEQUENCE) templateDecoder.decode(
				implicitTag, istream);

		return new SignedEnvelope((SEQUENCE) decoded.elementAt(0), new TimeInterval((SEQUENCE) decoded.elementAt(1)),
				new TimeInterval((SEQUENCE) decoded.elementAt(2)));
	}

}
