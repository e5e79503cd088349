// Stand-in for the renamed JSS fork's SignerInfo: one signer of a CMS SignedData (version, signer id,
// digest algorithm, signed attributes, signature algorithm and value, unsigned attributes).
// Written for this project; element parsing is backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

public class SignerInfo implements ASN1Value {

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
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(INTEGER.getTemplate());
			fields.addElement(ANY.getTemplate());
			fields.addElement(AlgorithmIdentifier.getTemplate());
			fields.addOptionalElement(new Tag(0L), new SET.OF_Template(Attribute.getTemplate()));
			fields.addElement(AlgorithmIdentifier.getTemplate());
			fields.addElement(OCTET_STRING.getTemplate());
			fields.addOptionalElement(new Tag(1L), new SET.OF_Template(Attribute.getTemplate()));
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			SignerInfo info = new SignerInfo();
			info.setVersion((INTEGER) seq.elementAt(0));
			ANY signerId = (ANY) seq.elementAt(1);
			if (signerId.getTag().equals(Tag.SEQUENCE)) {
				info.setSignerIdentifier((IssuerAndSerialNumber) signerId.decodeWith(IssuerAndSerialNumber.getTemplate()));
			} else {
				info.signerId(signerId);
			}
			info.setDigestAlgorithm((AlgorithmIdentifier) seq.elementAt(2));
			if (seq.elementAt(3) != null) {
				info.setAuthenticatedAttributes((SET) seq.elementAt(3));
			}
			info.setDigestEncryptionAlgorithm((AlgorithmIdentifier) seq.elementAt(4));
			info.setEncryptedDigest((OCTET_STRING) seq.elementAt(5));
			if (seq.elementAt(6) != null) {
				info.setUnauthenticatedAttributes((SET) seq.elementAt(6));
			}
			return info;
		}
	};

	private INTEGER version = new INTEGER(1);
	private ASN1Value signerId;
	private AlgorithmIdentifier digestAlgorithm;
	private SET signedAttributes;
	private AlgorithmIdentifier signatureAlgorithm;
	private OCTET_STRING signature;
	private SET unsignedAttributes;
	private SignedData parent;

	public void setVersion(INTEGER version) {
		this.version = version;
	}

	/** The signer's certificate issuer and serial number. */
	public void setSignerIdentifier(IssuerAndSerialNumber signerId) {
		this.signerId = signerId;
	}

	/** Any other signer id (as read). */
	void signerId(ASN1Value signerId) {
		this.signerId = signerId;
	}

	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public void setDigestEncryptionAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/** The signed attributes. */
	public void setAuthenticatedAttributes(SET signedAttributes) {
		this.signedAttributes = signedAttributes;
	}

	/** The unsigned attributes. */
	public void setUnauthenticatedAttributes(SET unsignedAttributes) {
		this.unsignedAttributes = unsignedAttributes;
	}

	/** The signature value. */
	public void setEncryptedDigest(OCTET_STRING signature) {
		this.signature = signature;
	}

	/** The SignedData this signer belongs to. */
	public void setSignedData(SignedData parent) {
		this.parent = parent;
	}

	/** The signer's certificate issuer and serial number, or null for another kind of signer id. */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return signerId instanceof IssuerAndSerialNumber ? (IssuerAndSerialNumber) signerId : null;
	}

	public SET getAuthenticatedAttributes() {
		return signedAttributes;
	}

	/** The unsigned attributes; an empty set that can be added to when there are none. */
	public SET getUnauthenticatedAttributes() {
		if (unsignedAttributes == null) {
			unsignedAttributes = new SET();
		}
		return unsignedAttributes;
	}

	public byte[] getEncryptedDigest() {
		return signature == null ? null : signature.toByteArray();
	}

	public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return signatureAlgorithm;
	}

	public SignedData getSignedData() {
		return parent;
	}

	INTEGER version() {
		return version;
	}

	AlgorithmIdentifier digestAlgorithm() {
		return digestAlgorithm;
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
		seq.addElement(version);
		seq.addElement(signerId);
		seq.addElement(digestAlgorithm);
		if (signedAttributes != null) {
			seq.addElement(new Tag(0L), signedAttributes);
		}
		seq.addElement(signatureAlgorithm);
		seq.addElement(signature);
		if (unsignedAttributes != null && unsignedAttributes.size() > 0) {
			seq.addElement(new Tag(1L), unsignedAttributes);
		}
		seq.encode(implicitTag, ostream);
	}

	public AlgorithmIdentifier getDigestAlgorithmIdentifier() {
		return digestAlgorithm();
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
