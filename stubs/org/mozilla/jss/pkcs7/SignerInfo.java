// Stand-in for the renamed JSS fork's SignerInfo: one signer of a CMS SignedData (version, signer id,
// digest algorithm, signed attributes, signature algorithm and value, unsigned attributes).
// Written for this project; element parsing is backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.Z;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.e;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

public class SignerInfo extends p {

	private static final ASN1Template TEMPLATE = new ASN1Template() {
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
			Z fields = new Z();
			fields.a(INTEGER.getTemplate());
			fields.a(e.d());
			fields.a(AlgorithmIdentifier.getTemplate());
			fields.b(new Tag(0L), new SET.OF_Template(Attribute.getTemplate()));
			fields.a(AlgorithmIdentifier.getTemplate());
			fields.a(OCTET_STRING.getTemplate());
			fields.b(new Tag(1L), new SET.OF_Template(Attribute.getTemplate()));
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			SignerInfo info = new SignerInfo();
			info.a((INTEGER) seq.elementAt(0));
			e signerId = (e) seq.elementAt(1);
			if (signerId.getTag().equals(Tag.SEQUENCE)) {
				info.a((IssuerAndSerialNumber) signerId.decodeWith(IssuerAndSerialNumber.getTemplate()));
			} else {
				info.signerId(signerId);
			}
			info.a((AlgorithmIdentifier) seq.elementAt(2));
			if (seq.elementAt(3) != null) {
				info.a((SET) seq.elementAt(3));
			}
			info.b((AlgorithmIdentifier) seq.elementAt(4));
			info.a((OCTET_STRING) seq.elementAt(5));
			if (seq.elementAt(6) != null) {
				info.b((SET) seq.elementAt(6));
			}
			return info;
		}
	};

	public SET getAuthenticatedAttributes() {
		return h();
	}

	public AlgorithmIdentifier getDigestAlgorithmIdentifier() {
		return digestAlgorithm();
	}

	public byte[] getEncryptedDigest() {
		return l();
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
