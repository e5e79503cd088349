// Stand-in for the renamed JSS fork's IssuerAndSerialNumber: the issuer name and serial number that
// name a signer's certificate. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.Name;

public class IssuerAndSerialNumber implements ASN1Value {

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
			fields.addElement(Name.getTemplate());
			fields.addElement(INTEGER.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			return new IssuerAndSerialNumber((Name) seq.elementAt(0), (INTEGER) seq.elementAt(1));
		}
	};

	private final Name issuer;
	private final INTEGER serialNumber;

	public IssuerAndSerialNumber(Name issuer, INTEGER serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public Name getIssuer() {
		return issuer;
	}

	public INTEGER getSerialNumber() {
		return serialNumber;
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
		seq.addElement(issuer);
		seq.addElement(serialNumber);
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
