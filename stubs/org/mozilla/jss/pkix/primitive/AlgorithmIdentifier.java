// Stand-in for the renamed JSS fork's AlgorithmIdentifier: an algorithm OID with optional parameters.
// Written for this project; element parsing is backed by BouncyCastle.
package org.mozilla.jss.pkix.primitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;

public class AlgorithmIdentifier implements ASN1Value {

	public static final Tag TAG = Tag.SEQUENCE;

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(OBJECT_IDENTIFIER.getTemplate());
			fields.addOptionalElement(ANY.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			return new AlgorithmIdentifier((OBJECT_IDENTIFIER) seq.elementAt(0), seq.elementAt(1));
		}
	};

	private final OBJECT_IDENTIFIER oid;
	private final ASN1Value parameters;

	public AlgorithmIdentifier(OBJECT_IDENTIFIER oid) {
		this(oid, null);
	}

	public AlgorithmIdentifier(OBJECT_IDENTIFIER oid, ASN1Value parameters) {
		this.oid = oid;
		this.parameters = parameters;
	}

	public OBJECT_IDENTIFIER getOID() {
		return oid;
	}

	public ASN1Value getParameters() {
		return parameters;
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
		seq.addElement(oid);
		if (parameters != null) {
			seq.addElement(parameters);
		}
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}

	@Override
	public String toString() {
		return oid.toDottedString();
	}
}
