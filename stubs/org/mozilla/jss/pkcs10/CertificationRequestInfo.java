// Stand-in for the renamed JSS fork's CertificationRequestInfo: the CertificationRequestInfo of a
// PKCS#10 request (version, subject, public key, [0] attributes). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkcs10;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.pkix.primitive.Name;

public class CertificationRequestInfo implements ASN1Value {

	private final INTEGER version;
	private final Name subject;
	private final ASN1Value subjectPublicKeyInfo;
	private final SET attributes = new SET();

	public CertificationRequestInfo(INTEGER version, Name subject, ASN1Value subjectPublicKeyInfo, SEQUENCE attributes) {
		this.version = version;
		this.subject = subject;
		this.subjectPublicKeyInfo = subjectPublicKeyInfo;
		// The constructor takes any SEQUENCE and copies its elements into a SET, so encoding sorts
		// them, while JSS's constructor takes the SET itself.
		for (int k = 0; k < attributes.size(); k++) {
			this.attributes.addElement(attributes.elementAt(k));
		}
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
		seq.addElement(subject);
		seq.addElement(subjectPublicKeyInfo);
		seq.addElement(new Tag(0L), attributes);
		seq.encode(implicitTag, ostream);
	}
}
