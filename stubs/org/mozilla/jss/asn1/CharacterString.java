// Stand-in for the renamed JSS fork's CharacterString: a character string (IA5String unless a subclass
// says otherwise); toString() gives the text. Written for this project; BouncyCastle does the DER work.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * CharacterString is concrete in this stub and stays an IA5String unless a subclass passes another
 * tag, while in JSS it is abstract and each subclass fixes its own tag.
 */
public class CharacterString implements ASN1Value {

	private static final int[] STRING_TAGS = { 12, 18, 19, 20, 22, 26, 28, 30 };

	private static final ASN1Template TEMPLATE = new StringTemplate(Tag.IA5_STRING);

	private final Tag tag;
	private final String text;

	public CharacterString(String text) {
		this(Tag.IA5_STRING, text);
	}

	protected CharacterString(Tag tag, String text) {
		this.tag = tag;
		this.text = text;
	}

	@Override
	public Tag getTag() {
		return tag;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(tag, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Primitive primitive;
		if (tag.equals(Tag.UTF8_STRING)) {
			primitive = new DERUTF8String(text);
		} else if (tag.equals(Tag.PRINTABLE_STRING)) {
			primitive = new DERPrintableString(text);
		} else if (tag.equals(Tag.IA5_STRING)) {
			primitive = new DERIA5String(text);
		} else {
			ASN1Util.writeTLV(ostream, implicitTag, false, text.getBytes(StandardCharsets.UTF_8));
			return;
		}
		ASN1Util.writePrimitive(ostream, implicitTag, primitive);
	}

	@Override
	public String toString() {
		return text;
	}

	/** Reads any character string type; an implicitly tagged one as the default type. */
	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}

	static class StringTemplate implements ASN1Template {

		private final Tag defaultTag;

		StringTemplate(Tag defaultTag) {
			this.defaultTag = defaultTag;
		}

		@Override
		public boolean tagMatch(Tag tag) {
			if (tag.getTagClass() != Tag.UNIVERSAL) {
				return false;
			}
			for (int t : STRING_TAGS) {
				if (tag.getNum() == t) {
					return true;
				}
			}
			return false;
		}

		@Override
		public ASN1Value decode(java.io.InputStream istream) throws InvalidBERException, IOException {
			ASN1Header header = ASN1Header.read(istream);
			if (!tagMatch(header.getTag())) {
				throw new InvalidBERException("Not a character string: " + header.getTag());
			}
			return build(header.getTag(), header);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, java.io.InputStream istream) throws InvalidBERException, IOException {
			if (tagMatch(implicitTag)) {
				return decode(istream);
			}
			return build(defaultTag, ASN1Header.read(istream).expect(implicitTag));
		}

		private ASN1Value build(Tag universalTag, ASN1Header header) throws InvalidBERException {
			String text = ((ASN1String) ASN1Util.toPrimitive(header, universalTag)).getString();
			return universalTag.equals(Tag.UTF8_STRING) ? new UTF8String(text) : new CharacterString(universalTag, text);
		}
	}
}
