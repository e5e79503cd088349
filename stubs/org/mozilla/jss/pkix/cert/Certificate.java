// Stand-in for the renamed JSS fork's Certificate: a decoded X.509 certificate that is written
// back with its original encoding. Written for this project; BouncyCastle parses the certificate.
package org.mozilla.jss.pkix.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

public class Certificate implements ASN1Value {

	public static final Tag TAG = Tag.SEQUENCE;

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
			return new Certificate(ASN1Util.tlv(TAG, true, header.getContents()));
		}
	};

	private final byte[] encoded;
	private final org.bouncycastle.asn1.x509.Certificate cert;

	/** From the DER encoding of a certificate. */
	public Certificate(byte[] encoded) throws InvalidBERException {
		try {
			this.cert = org.bouncycastle.asn1.x509.Certificate.getInstance(encoded);
		} catch (IllegalArgumentException ex) {
			throw new InvalidBERException("Not a certificate: " + ex.getMessage(), ex);
		}
		this.encoded = encoded.clone();
	}

	public CertificateInfo getInfo() {
		return new CertificateInfo(cert.getTBSCertificate());
	}

	/** The signature algorithm. */
	public AlgorithmIdentifier getAlgId() {
		try {
			return (AlgorithmIdentifier) ASN1Util.decode(AlgorithmIdentifier.getTemplate(), cert.getSignatureAlgorithm().getEncoded("DER"));
		} catch (IOException | InvalidBERException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The signature bits. */
	public byte[] getSignature() {
		return cert.getSignature().getBytes();
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		ostream.write(encoded);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		new ANY(encoded).encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
