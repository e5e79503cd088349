/*
 * Represents a notice reference: an organization string and a SEQUENCE of INTEGER notice numbers.
 * The constructor copies the numbers into its own SEQUENCE and casts each one to INTEGER, so a
 * non-INTEGER element fails at construction with ClassCastException. Decoder reads the two fields
 * through a SequenceTemplate and hands them to the constructor, and encode writes them back as a
 * two-element SEQUENCE.
 */
package pl.com.galmelix.asn1.choice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.CharacterString;

/**
 * First part of an {@link OptionalPair}: a notice reference (RFC 5280), the
 * organization text and the numbers of its notices.
 */
public class FirstPart implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	/**
	 * A shared decoder whose field template is filled once in its constructor.
	 */
	private static final Decoder DECODER = new Decoder();

	private final CharacterString organization;
	/**
	 * A SEQUENCE owned by this object, so later changes to the constructor's argument do not reach
	 * it; getNoticeNumbers returns this same instance.
	 */
	private final SEQUENCE noticeNumbers = new SEQUENCE();

	public FirstPart(CharacterString organization, SEQUENCE noticeNumbers) {
		this.organization = organization;
		// A null argument throws NullPointerException, and an empty SEQUENCE gives an empty list.
		for (int i = 0; i < noticeNumbers.size(); i++) {
			this.noticeNumbers.addElement((INTEGER) noticeNumbers.elementAt(i));
		}
	}

	public CharacterString getOrganization() {
		return organization;
	}

	public SEQUENCE getNoticeNumbers() {
		return noticeNumbers;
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
		seq.addElement(organization);
		// The numbers are written as a nested SEQUENCE, which matches the SequenceOfTemplate that
		// Decoder reads.
		seq.addElement(noticeNumbers);
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getDecoder() {
		return DECODER;
	}

	static class Decoder implements ASN1Template {

		private final SequenceTemplate fields = new SequenceTemplate();

		Decoder() {
			fields.addElement(CharacterString.getTemplate());
			// A SEQUENCE OF INTEGER of any length, including zero.
			fields.addElement(new SequenceOfTemplate(INTEGER.getTemplate()));
		}

		@Override
		public boolean tagMatch(Tag tag) {
			// Only the universal SEQUENCE tag matches, and that is the tag a CHOICE uses to pick
			// this alternative.
			return TAG.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			return new FirstPart((CharacterString) seq.elementAt(0), (SEQUENCE) seq.elementAt(1));
		}
	}
}
