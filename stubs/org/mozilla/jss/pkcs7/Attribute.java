// Stand-in for the renamed JSS fork's Attribute: a signed or unsigned attribute of a signer
// (type OID and a SET of values). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;

public class Attribute implements ASN1Value {

	/** The countersignature attribute type: its values are read as signer infos. */
	static final String COUNTER_SIGNATURE = "1.2.840.113549.1.9.6";

	/** The values of an attribute; encodedElementAt(i) gives a value as an encoded element. */
	public static class Values extends SET {

		public ANY encodedElementAt(int index) {
			ASN1Value value = elementAt(index);
			if (value == null || value instanceof ANY) {
				return (ANY) value;
			}
			return new ANY(ASN1Util.encode(value));
		}
	}

	static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return Tag.SEQUENCE.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(Tag.SEQUENCE, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(OBJECT_IDENTIFIER.getTemplate());
			fields.addElement(new SET.OF_Template(ANY.getTemplate()));
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			OBJECT_IDENTIFIER type = (OBJECT_IDENTIFIER) seq.elementAt(0);
			SET raw = (SET) seq.elementAt(1);
			SET values = new SET();
			for (int k = 0; k < raw.size(); k++) {
				ASN1Value value = raw.elementAt(k);
				if (COUNTER_SIGNATURE.equals(type.toDottedString())) {
					value = ((ANY) value).decodeWith(SignerInfo.getTemplate());
				}
				values.addElement(value);
			}
			return new Attribute(type, values);
		}
	};

	private final OBJECT_IDENTIFIER type;
	private final Values values = new Values();

	public Attribute(OBJECT_IDENTIFIER type, SET values) {
		this.type = type;
		for (int k = 0; k < values.size(); k++) {
			this.values.addElement(values.elementAt(k));
		}
	}

	public OBJECT_IDENTIFIER getType() {
		return type;
	}

	public Values getValues() {
		return values;
	}

	@Override
	public Tag getTag() {
		return Tag.SEQUENCE;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(getTag(), ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(type);
		seq.addElement(values);
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
