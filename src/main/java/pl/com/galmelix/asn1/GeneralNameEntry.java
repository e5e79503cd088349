package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.Tag;

/**
 * One GeneralName (RFC 5280): its type is the number of its context tag (1 an
 * e-mail address, 2 a DNS name, 4 a directory name, 6 a URI, 7 an IP address, 8
 * a registered id; 0, 3 and 5 are kept encoded).
 */
public class GeneralNameEntry implements ASN1Value {

	public static final int OTHER_NAME = 0;
	public static final int RFC822_NAME = 1;
	public static final int DNS_NAME = 2;
	public static final int X400_ADDRESS = 3;
	public static final int DIRECTORY_NAME = 4;
	public static final int EDI_PARTY_NAME = 5;
	public static final int URI = 6;
	public static final int IP_ADDRESS = 7;
	public static final int REGISTERED_ID = 8;

	/**
	 * This one stateless template is shared by all callers.
	 */
	private static final ContentTemplate TEMPLATE = new ContentTemplate();

	private final int type;
	private final ASN1Value value;

	public GeneralNameEntry(int type, ASN1Value value) {
		// The type must be a GeneralName tag number from 0 to 8, the same range ContentTemplate
		// accepts.
		if (type < OTHER_NAME || type > REGISTERED_ID) {
			throw new IllegalArgumentException("GeneralName type " + type);
		}
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	/** The name: a Name for a directory name, a string (v) for the text forms, else as read. */
	public ASN1Value getValue() {
		return value;
	}

	@Override
	public Tag getTag() {
		// The tag is context-specific and numbered by the type; for example, type 6 gives [6].
		return new Tag((long) type);
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		if (type == DIRECTORY_NAME) {
			// Name is a CHOICE, so its tag is explicit
			new EXPLICIT(getTag(), value).encode(ostream);
		} else {
			// Every other type is tagged implicitly: the value's own tag is replaced by [type].
			value.encode(getTag(), ostream);
		}
	}

	/** A CHOICE cannot be tagged implicitly: it is written as it is. */
	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		encode(ostream);
	}

	@Override
	public String toString() {
		// The output shows the tag number followed by the value, for example "[2] " and then the
		// name.
		return "[" + type + "] " + value;
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
