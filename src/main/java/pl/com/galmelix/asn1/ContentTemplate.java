/*
 * Decodes one GeneralName by switching on the number of its context tag and returns a
 * GeneralNameEntry of that type. GeneralNameEntry uses an instance of this class as its template.
 */
package pl.com.galmelix.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.CharacterString;
import org.mozilla.jss.pkix.primitive.Name;

/**
 * Template of a GeneralName (RFC 5280): reads a {@link GeneralNameEntry} by the
 * number of its context tag.
 */
public class ContentTemplate implements ASN1Template {

	@Override
	public boolean tagMatch(Tag tag) {
		// Only context-class tags from 0 through 8 are accepted, the range GeneralNameEntry
		// allows, so any other tag fails in decode before the switch.
		return tag.getTagClass() == Tag.CONTEXT && tag.getNum() >= GeneralNameEntry.OTHER_NAME
				&& tag.getNum() <= GeneralNameEntry.REGISTERED_ID;
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		ASN1Header header = ASN1Header.read(istream);
		Tag tag = header.getTag();
		if (!tagMatch(tag)) {
			throw new InvalidBERException("Not a GeneralName: " + tag);
		}
		int type = (int) tag.getNum();
		ByteArrayInputStream element = new ByteArrayInputStream(header.getEncoded());
		ASN1Value value;
		switch (type) {
		case GeneralNameEntry.RFC822_NAME:
		case GeneralNameEntry.DNS_NAME:
		case GeneralNameEntry.URI:
			// These forms are implicitly tagged, so the whole element is decoded under its own
			// context tag; for example, a [2] element becomes a DNS_NAME string.
			value = CharacterString.getTemplate().decode(tag, element);
			break;
		case GeneralNameEntry.DIRECTORY_NAME:
			// A directory name is explicitly tagged because Name is a CHOICE. The Name is
			// therefore read from inside the element's contents, matching the EXPLICIT wrapper
			// that GeneralNameEntry.encode writes.
			value = Name.getTemplate().decode(header.contentStream());
			break;
		case GeneralNameEntry.IP_ADDRESS:
			value = OCTET_STRING.getTemplate().decode(tag, element);
			break;
		case GeneralNameEntry.REGISTERED_ID:
			value = OBJECT_IDENTIFIER.getTemplate().decode(tag, element);
			break;
		default:
			// Types 0, 3 and 5 keep the whole element, tag included, as raw bytes.
			value = new ANY(header.getEncoded());
			break;
		}
		return new GeneralNameEntry(type, value);
	}

	/** A CHOICE is never tagged implicitly: the element is read as it is. */
	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return decode(istream);
	}
}
