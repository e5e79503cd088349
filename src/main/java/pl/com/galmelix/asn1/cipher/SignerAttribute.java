/*
 * Pairs an attribute type OID with its SET of values and encodes them as a SEQUENCE with the type
 * first and the values second. The SET is held as given and not copied, and getValues returns that
 * same instance.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;

/**
 * An attribute of an attribute certificate: its type and the SET of its values.
 */
public class SignerAttribute implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final OBJECT_IDENTIFIER type;
	private final SET values;

	public SignerAttribute(OBJECT_IDENTIFIER type, SET values) {
		this.type = type;
		this.values = values;
	}

	public OBJECT_IDENTIFIER getType() {
		return type;
	}

	public SET getValues() {
		return values;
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
		// A new SEQUENCE is built on each call, so encoding does not change the held values.
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(type);
		seq.addElement(values);
		seq.encode(implicitTag, ostream);
	}
}
