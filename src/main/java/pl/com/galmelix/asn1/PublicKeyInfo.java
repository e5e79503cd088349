/*
 * Pairs an algorithm identifier with the key bits and writes them as a two-element DER SEQUENCE.
 * It only encodes, and it can be built from the parts or from a Java PublicKey.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.SubjectPublicKeyInfo;

/**
 * A public key with its algorithm (SubjectPublicKeyInfo, RFC 5280), as the key of
 * a certification request.
 */
public class PublicKeyInfo implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final AlgorithmIdentifier algorithm;
	private final BIT_STRING subjectPublicKey;

	public PublicKeyInfo(AlgorithmIdentifier algorithm, BIT_STRING subjectPublicKey) {
		this.algorithm = algorithm;
		this.subjectPublicKey = subjectPublicKey;
	}

	/** From a key whose encoding is X.509 (a SubjectPublicKeyInfo). */
	public PublicKeyInfo(PublicKey key) {
		// Both parsers read the key's encoded form, so the key must encode as a
		// SubjectPublicKeyInfo. JSS supplies the algorithm and BouncyCastle the raw key bits.
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(key.getEncoded());
		org.bouncycastle.asn1.x509.SubjectPublicKeyInfo parsed = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
				.getInstance(key.getEncoded());
		this.algorithm = info.getAlgorithmIdentifier();
		// The pad-bit count is carried over so that the BIT STRING holds exactly the bits of the
		// original encoding rather than a whole number of bytes.
		this.subjectPublicKey = new BIT_STRING(parsed.getPublicKeyData().getBytes(), parsed.getPublicKeyData().getPadBits());
	}

	public AlgorithmIdentifier getAlgorithm() {
		return algorithm;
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
		seq.addElement(algorithm);
		seq.addElement(subjectPublicKey);
		seq.encode(implicitTag, ostream);
	}
}
