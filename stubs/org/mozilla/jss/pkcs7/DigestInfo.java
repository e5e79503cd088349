// Stand-in for the renamed JSS fork's DigestInfo: a digest algorithm with the digest value, as
// signed by an RSA PKCS#1 v1.5 signature. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

public class DigestInfo implements ASN1Value {

	private final AlgorithmIdentifier digestAlgorithm;
	private final OCTET_STRING digest;

	public DigestInfo(AlgorithmIdentifier digestAlgorithm, OCTET_STRING digest) {
		this.digestAlgorithm = digestAlgorithm;
		this.digest = digest;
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
		seq.addElement(digestAlgorithm);
		seq.addElement(digest);
		seq.encode(implicitTag, ostream);
	}
}
