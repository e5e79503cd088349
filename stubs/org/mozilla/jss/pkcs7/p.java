// Stand-in for the renamed JSS fork's class p (pkcs7): a SignerInfo being built or read
// (a(...)/b(...) set its fields; d() the signer id, h() the signed and m() the unsigned attributes,
// l() the signature value, k() the signature algorithm, p() the SignedData it belongs to).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

public class p implements ASN1Value {

	private INTEGER version = new INTEGER(1);
	private ASN1Value signerId;
	private AlgorithmIdentifier digestAlgorithm;
	private SET signedAttributes;
	private AlgorithmIdentifier signatureAlgorithm;
	private OCTET_STRING signature;
	private SET unsignedAttributes;
	private SignedData parent;

	public void a(INTEGER version) {
		this.version = version;
	}

	/** The signer's certificate issuer and serial number. */
	public void a(IssuerAndSerialNumber signerId) {
		this.signerId = signerId;
	}

	/** Any other signer id (as read). */
	void signerId(ASN1Value signerId) {
		this.signerId = signerId;
	}

	public void a(AlgorithmIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public void b(AlgorithmIdentifier signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/** The signed attributes. */
	public void a(SET signedAttributes) {
		this.signedAttributes = signedAttributes;
	}

	/** The unsigned attributes. */
	public void b(SET unsignedAttributes) {
		this.unsignedAttributes = unsignedAttributes;
	}

	/** The signature value. */
	public void a(OCTET_STRING signature) {
		this.signature = signature;
	}

	/** The SignedData this signer belongs to. */
	public void a(SignedData parent) {
		this.parent = parent;
	}

	/** The signer's certificate issuer and serial number, or null for another kind of signer id. */
	public j d() {
		if (signerId instanceof j || signerId == null) {
			return (j) signerId;
		}
		if (signerId instanceof IssuerAndSerialNumber) {
			IssuerAndSerialNumber ias = (IssuerAndSerialNumber) signerId;
			return new j(ias.getIssuer(), ias.getSerialNumber());
		}
		return null;
	}

	public SET h() {
		return signedAttributes;
	}

	/** The unsigned attributes; an empty set that can be added to when there are none. */
	public SET m() {
		if (unsignedAttributes == null) {
			unsignedAttributes = new SET();
		}
		return unsignedAttributes;
	}

	public byte[] l() {
		return signature == null ? null : signature.toByteArray();
	}

	public AlgorithmIdentifier k() {
		return signatureAlgorithm;
	}

	public SignedData p() {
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
}
