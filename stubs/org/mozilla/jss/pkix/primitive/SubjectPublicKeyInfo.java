// Stand-in for the renamed JSS fork's SubjectPublicKeyInfo: a certificate's public key, usable
// as a java.security.PublicKey. Written for this project; BouncyCastle parses the structure.
package org.mozilla.jss.pkix.primitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;

public class SubjectPublicKeyInfo implements PublicKey, ASN1Value {

	private static final long serialVersionUID = 1L;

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
			try {
				return new SubjectPublicKeyInfo(ASN1Util.tlv(TAG, true, header.getContents()));
			} catch (IllegalArgumentException ex) {
				throw new InvalidBERException(ex.getMessage(), ex);
			}
		}
	};

	private final byte[] encoded;
	private final AlgorithmIdentifier algorithm;

	/** From the DER encoding of a SubjectPublicKeyInfo. */
	public SubjectPublicKeyInfo(byte[] encoded) {
		org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(encoded);
		try {
			this.encoded = info.getEncoded("DER");
			this.algorithm = (AlgorithmIdentifier) ASN1Util.decode(AlgorithmIdentifier.getTemplate(), info.getAlgorithm().getEncoded("DER"));
		} catch (IOException | InvalidBERException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/** The key algorithm name (RSA, EC, DSA), or the OID when it has no name here. */
	@Override
	public String getAlgorithm() {
		String oid = algorithm.getOID().toDottedString();
		switch (oid) {
			case "1.2.840.113549.1.1.1":
			case "1.2.840.113549.1.1.10":
				return "RSA";
			case "1.2.840.10045.2.1":
				return "EC";
			case "1.2.840.10040.4.1":
				return "DSA";
			default:
				return oid;
		}
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithm;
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
		try {
			ASN1Header header = ASN1Header.read(new java.io.ByteArrayInputStream(encoded));
			ASN1Util.writeTLV(ostream, implicitTag, true, header.getContents());
		} catch (InvalidBERException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
