/*
 * Builds a DER SEQUENCE from an XML document: fromXml walks the element children of the root, maps
 * each one to an ASN.1 value by its local name, and recurses for nested Sequence elements. Each
 * value is added with an optional implicit context tag taken from its "tag" attribute. While
 * values are added, the first GeneralizedTime met depth first is remembered as the timestamp.
 * Encoding writes the collected SEQUENCE, with the outer tag replaced when an implicit tag is
 * given.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BOOLEAN;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.GeneralizedTime;
import org.mozilla.jss.asn1.CharacterString;
import org.mozilla.jss.asn1.UTF8String;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data of a card format as a SEQUENCE read from XML: each child element of the
 * root is one value, its local name giving the type (Integer, Boolean,
 * Utf8String, IA5String, GeneralizedTime as yyyyMMddHHmmssZ, OctetString in
 * Base64, ObjectIdentifier, or a nested Sequence); an attribute "tag" gives an
 * implicit context tag.
 */
public class Asn1Sequence implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final SEQUENCE values = new SEQUENCE();
	/**
	 * The first GeneralizedTime among the values, depth first; stays null when there is none.
	 */
	private GeneralizedTime timestamp;

	public void add(ASN1Value value) {
		add(null, value);
	}

	public void add(Tag implicitTag, ASN1Value value) {
		values.addElement(implicitTag, value);
		// Only the first time is kept. A nested sequence contributes the timestamp it has when it
		// is added, so times put into it afterwards do not reach this one; fromElement fills each
		// child completely before adding it.
		if (timestamp == null) {
			if (value instanceof GeneralizedTime) {
				timestamp = (GeneralizedTime) value;
			} else if (value instanceof Asn1Sequence) {
				timestamp = ((Asn1Sequence) value).getTimestamp();
			}
		}
	}

	public int size() {
		return values.size();
	}

	public ASN1Value get(int index) {
		return values.elementAt(index);
	}

	/** The first GeneralizedTime of the data (depth first), or null. */
	public GeneralizedTime getTimestamp() {
		return timestamp;
	}

	public static Asn1Sequence fromXml(Document document) {
		return fromElement(document.getDocumentElement());
	}

	private static Asn1Sequence fromElement(Element element) {
		Asn1Sequence sequence = new Asn1Sequence();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element item = (Element) child;
			// A missing attribute reads as an empty string under DOM, so the value gets no
			// implicit tag.
			String tag = item.getAttribute("tag");
			// tag="3" gives context tag [3]. A value that is not a number throws
			// NumberFormatException.
			sequence.add(tag.isEmpty() ? null : new Tag(Long.parseLong(tag.trim())), toValue(item));
		}
		return sequence;
	}

	private static ASN1Value toValue(Element item) {
		// getLocalName is null when the document was parsed without namespace awareness, so the
		// plain tag name is used instead.
		String type = item.getLocalName() != null ? item.getLocalName() : item.getTagName();
		String text = item.getTextContent().trim();
		switch (type) {
		case "Sequence":
			return fromElement(item);
		case "Integer":
			// toByteArray gives the two's-complement form, so "255" becomes 00 FF and keeps its
			// positive sign.
			return new INTEGER(new BigInteger(text).toByteArray());
		case "Boolean":
			return new BOOLEAN(Boolean.parseBoolean(text));
		case "Utf8String":
			// The text is taken untrimmed here, so leading and trailing whitespace stays part of
			// the string.
			return new UTF8String(item.getTextContent());
		case "IA5String":
			return new CharacterString(item.getTextContent());
		case "GeneralizedTime":
			try {
				return new GeneralizedTime(new ASN1GeneralizedTime(text).getDate());
			} catch (ParseException | IllegalArgumentException ex) {
				// Parse failures are rethrown as IllegalArgumentException naming the text, like
				// unknown types below.
				throw new IllegalArgumentException("Invalid GeneralizedTime: " + text, ex);
			}
		case "OctetString":
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped content decodes.
			return new OCTET_STRING(Base64.getMimeDecoder().decode(text));
		case "ObjectIdentifier":
			return new OBJECT_IDENTIFIER(text);
		default:
			throw new IllegalArgumentException("Unknown ASN.1 type element: " + type);
		}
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
		// The implicit tags given to add stay on the inner values; only the outer SEQUENCE tag is
		// replaced here.
		values.encode(implicitTag, ostream);
	}
}
