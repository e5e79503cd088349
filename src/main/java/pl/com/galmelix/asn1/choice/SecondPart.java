/*
 * Wraps one character string and delegates all ASN.1 behaviour to it, so the tag and encoding are
 * those of the string type inside. Decoder also delegates to the CharacterString template and
 * wraps whatever that template returns.
 */
package pl.com.galmelix.asn1.choice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.CharacterString;

/**
 * Second part of an {@link OptionalPair}: an explicit text (a DisplayText of
 * RFC 5280, any of the character string types).
 */
public class SecondPart implements ASN1Value {

	private static final Decoder DECODER = new Decoder();

	private final CharacterString text;

	public SecondPart(CharacterString text) {
		this.text = text;
	}

	public CharacterString getText() {
		return text;
	}

	@Override
	public Tag getTag() {
		// The tag is not a constant: it changes with the string type held, and a null text throws
		// NullPointerException.
		return text.getTag();
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		text.encode(ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		// The implicit tag is passed straight through to the string's own encoding.
		text.encode(implicitTag, ostream);
	}

	@Override
	public String toString() {
		return text.toString();
	}

	public static ASN1Template getDecoder() {
		return DECODER;
	}

	static class Decoder implements ASN1Template {

		@Override
		public boolean tagMatch(Tag tag) {
			// Matches every tag that the CharacterString template accepts.
			return CharacterString.getTemplate().tagMatch(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return new SecondPart((CharacterString) CharacterString.getTemplate().decode(istream));
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			return new SecondPart((CharacterString) CharacterString.getTemplate().decode(implicitTag, istream));
		}
	}
}
