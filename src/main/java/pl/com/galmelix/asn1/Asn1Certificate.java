/*
 * Wraps a decoded X.509 certificate and exposes its parts for a report. Version, algorithm, names,
 * validity and key come straight from the certificate info. Subject attributes and extensions are
 * turned into OID=value strings, and hashes are computed over the full DER encoding. KeyId,
 * Thumbprint and Digest are small holders returned by the key identifier and hash getters. An
 * instance is built from a Certificate, or by decode from DER bytes. Every getter reads the
 * wrapped certificate, and the class keeps no other state.
 */
package pl.com.galmelix.asn1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.util.encoders.Hex;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.Extension;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.Name;
import org.mozilla.jss.pkix.primitive.SubjectPublicKeyInfo;

/**
 * A view of an X.509 certificate for its XML report: its fields, its subject
 * attributes and extensions as text, and its hashes.
 */
public class Asn1Certificate {

	/** The subject key identifier as hex. */
	public static class KeyId {

		private final String value;

		KeyId(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** The SHA-1 hash of the certificate's encoding. */
	public static class Thumbprint {

		private final byte[] hash;

		Thumbprint(byte[] hash) {
			this.hash = hash;
		}

		public byte[] getHash() {
			// Returns a copy, so a caller that changes the array does not change the stored hash.
			return hash.clone();
		}
	}

	/** The SHA-256 hash of the certificate's encoding. */
	public static class Digest {

		private final byte[] bytes;

		Digest(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return bytes.clone();
		}
	}

	private final Certificate certificate;

	public Asn1Certificate(Certificate certificate) {
		this.certificate = certificate;
	}

	public static Asn1Certificate decode(byte[] encoded) throws InvalidBERException {
		return new Asn1Certificate((Certificate) ASN1Util.decode(Certificate.getTemplate(), encoded));
	}

	public Certificate getCertificate() {
		return certificate;
	}

	/** The version number (1 to 3). */
	public INTEGER getVersion() {
		// The stored version field counts from zero, so a v3 certificate stored as 2 is reported
		// as 3.
		return new INTEGER(certificate.getInfo().getVersion().getNumber() + 1);
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return certificate.getAlgId();
	}

	public Name getIssuer() {
		return certificate.getInfo().getIssuer();
	}

	public Name getSubject() {
		return certificate.getInfo().getSubject();
	}

	/** The subject's attributes as OID=value. */
	public String[] getAttributes() {
		List<String> result = new ArrayList<String>();
		// A multi-valued RDN yields one entry per type and value, so the array can be longer than
		// the number of RDNs.
		for (RDN rdn : getSubject().toX500Name().getRDNs()) {
			for (AttributeTypeAndValue ava : rdn.getTypesAndValues()) {
				// The value is written in the string form that IETFUtils produces, with its
				// escaping of special characters.
				result.add(ava.getType().getId() + "=" + IETFUtils.valueToString(ava.getValue()));
			}
		}
		return result.toArray(new String[0]);
	}

	/** The extensions as OID=hex of the value, with "!" after a critical OID. */
	public String[] getExtensions() {
		SEQUENCE extensions = certificate.getInfo().getExtensions();
		String[] result = new String[extensions.size()];
		for (int k = 0; k < result.length; k++) {
			Extension extension = (Extension) extensions.elementAt(k);
			result[k] = extension.getExtnId().toDottedString() + (extension.getCritical() ? "!" : "") + "="
					+ Hex.toHexString(extension.getValue().toByteArray());
		}
		return result;
	}

	public Date getNotBefore() {
		return certificate.getInfo().getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getInfo().getNotAfter();
	}

	public SubjectPublicKeyInfo getPublicKey() {
		return certificate.getInfo().getSubjectPublicKeyInfo();
	}

	/** The signature value as its encoded BIT STRING element. */
	public ANY getSignatureValue() {
		// The raw signature bytes are wrapped as a BIT STRING with zero unused bits and encoded,
		// so the ANY holds a complete tag, length and value.
		return new ANY(ASN1Util.encode(new BIT_STRING(certificate.getSignature(), 0)));
	}

	/** The subject key identifier, or null when the certificate has none. */
	public KeyId getKeyId() {
		Extension extension = certificate.getInfo().getExtension(new OBJECT_IDENTIFIER(OidConstants.SUBJECT_KEY_IDENTIFIER));
		if (extension == null) {
			return null;
		}
		byte[] value = extension.getValue().toByteArray();
		// The extension value is the DER of an OCTET STRING holding the identifier, so it is
		// parsed once to remove that wrapper before it is turned into hex.
		byte[] keyId = org.bouncycastle.asn1.ASN1OctetString.getInstance(value).getOctets();
		return new KeyId(Hex.toHexString(keyId));
	}

	public Thumbprint getThumbprint() {
		return new Thumbprint(hash("SHA-1"));
	}

	public Digest getDigest() {
		return new Digest(hash("SHA-256"));
	}

	private byte[] hash(String algorithm) {
		try {
			// Every Java platform must support SHA-1 and SHA-256, so the checked exception is not
			// expected and is rethrown unchecked.
			return MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
