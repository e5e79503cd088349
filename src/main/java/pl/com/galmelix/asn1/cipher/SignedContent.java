package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ac;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

/**
 * A signed attribute certificate (AttributeCertificate of RFC 5755): the signed
 * part, the signature algorithm and the signature value.
 */
public class SignedContent implements ASN1Value {

	public static final Tag TAG = ac.e;

	private final TbsCertificate content;
	private final AlgorithmIdentifier signatureAlgorithm;
	private final byte[] signature;

	public SignedContent(TbsCertificate content, AlgorithmIdentifier signatureAlgorithm, byte[] signature) {
		this.content = content;
		this.signatureAlgorithm = signatureAlgorithm;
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
		ac seq = new ac();
		seq.a(content);
		seq.a(signatureAlgorithm);
		seq.a(new BIT_STRING(signature, 0));
		seq.encode(implicitTag, ostream);
	}
}
