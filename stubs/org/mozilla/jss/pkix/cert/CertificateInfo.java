// Stand-in for the renamed JSS fork's CertificateInfo: the to-be-signed part of an X.509
// certificate. Written for this project; BouncyCastle's TBSCertificate parses it.
package org.mozilla.jss.pkix.cert;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.pkix.primitive.Name;
import org.mozilla.jss.pkix.primitive.SubjectPublicKeyInfo;

public class CertificateInfo implements ASN1Value {

	/** The certificate version; getNumber() is the encoded value (2 for v3). */
	public static class Version {

		private final int number;

		Version(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	}

	private final TBSCertificate tbs;

	CertificateInfo(TBSCertificate tbs) {
		this.tbs = tbs;
	}

	public Version getVersion() {
		return new Version(tbs.getVersionNumber() - 1);
	}

	public INTEGER getSerialNumber() {
		return new INTEGER(tbs.getSerialNumber().getValue().toByteArray());
	}

	public Name getIssuer() {
		return new Name(tbs.getIssuer());
	}

	public Name getSubject() {
		return new Name(tbs.getSubject());
	}

	public Date getNotBefore() {
		return tbs.getStartDate().getDate();
	}

	public Date getNotAfter() {
		return tbs.getEndDate().getDate();
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		try {
			return new SubjectPublicKeyInfo(tbs.getSubjectPublicKeyInfo().getEncoded("DER"));
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The extension with the given OID, or null. */
	public Extension getExtension(OBJECT_IDENTIFIER oid) {
		Extensions extensions = tbs.getExtensions();
		if (extensions == null) {
			return null;
		}
		org.bouncycastle.asn1.x509.Extension ext = extensions.getExtension(new ASN1ObjectIdentifier(oid.toDottedString()));
		return ext == null ? null : toExtension(ext);
	}

	/** The extensions in certificate order (an empty sequence when there are none). */
	public SEQUENCE getExtensions() {
		SEQUENCE result = new SEQUENCE();
		Extensions extensions = tbs.getExtensions();
		if (extensions != null) {
			for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
				result.addElement(toExtension(extensions.getExtension(oid)));
			}
		}
		return result;
	}

	private static Extension toExtension(org.bouncycastle.asn1.x509.Extension ext) {
		return new Extension(new OBJECT_IDENTIFIER(ext.getExtnId().getId()), ext.isCritical(), new OCTET_STRING(ext.getExtnValue().getOctets()));
	}

	@Override
	public Tag getTag() {
		return Tag.SEQUENCE;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		ostream.write(tbs.getEncoded("DER"));
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		new org.mozilla.jss.asn1.ANY(tbs.getEncoded("DER")).encode(implicitTag, ostream);
	}
}
