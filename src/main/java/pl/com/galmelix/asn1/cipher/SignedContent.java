/*
 * Holds an attribute certificate's signed part, signature algorithm and signature bytes, and
 * encodes them as a SEQUENCE of three. The signature array is cloned both in the constructor and
 * in the getter, so outside changes to either array never alter the stored signature.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

/**
 * A signed attribute certificate (AttributeCertificate of RFC 5755): the signed
 * part, the signature algorithm and the signature value.
 */
public class SignedContent implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final TbsCertificate content;
	private final AlgorithmIdentifier signatureAlgorithm;
	private final byte[] signature;

	public SignedContent(TbsCertificate content, AlgorithmIdentifier signatureAlgorithm, byte[] signature) {
		this.content = content;
		this.signatureAlgorithm = signatureAlgorithm;
		// A null signature throws NullPointerException here.
		this.signature = signature.clone();
	}

	public TbsCertificate getContent() {
		return content;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public byte[] getSignature() {
		return signature.clone();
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
		seq.addElement(content);
		seq.addElement(signatureAlgorithm);
		// Zero unused bits means the signature is taken as whole bytes; a 256-byte signature, for
		// example, becomes a 2048-bit BIT STRING.
		seq.addElement(new BIT_STRING(signature, 0));
		seq.encode(implicitTag, ostream);
	}
}
