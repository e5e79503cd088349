/*
 * Maps each supported signature algorithm to its JCA name, object identifier, XML Signature URI,
 * digest and key type, and looks algorithms up in both directions. forAlgorithm turns an ASN.1
 * algorithm identifier into an entry and falls back on key type plus digest. The forDigest methods
 * go from a digest to an RSA or ECDSA URI. Each lookup scans values() in declaration order, so the
 * first matching constant wins.
 */
package pl.com.galmelix.crypto.library;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

/**
 * Signature algorithms. {@link #toString()} gives the name the JCA knows the algorithm by.
 */
public enum SupportedSignatureAlgorithm {

	SHA1withRSA("SHA1withRSA", "1.2.840.113549.1.1.5",
			"http://www.w3.org/2000/09/xmldsig#rsa-sha1", SupportedDigestAlgorithm.SHA1, KeyType.RSA),
	SHA2_224withRSA("SHA224withRSA", "1.2.840.113549.1.1.14",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", SupportedDigestAlgorithm.SHA224, KeyType.RSA),
	SHA2_256withRSA("SHA256withRSA", "1.2.840.113549.1.1.11",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", SupportedDigestAlgorithm.SHA256, KeyType.RSA),
	SHA2_384withRSA("SHA384withRSA", "1.2.840.113549.1.1.12",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", SupportedDigestAlgorithm.SHA384, KeyType.RSA),
	SHA2_512withRSA("SHA512withRSA", "1.2.840.113549.1.1.13",
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", SupportedDigestAlgorithm.SHA512, KeyType.RSA),
	/**
	 * Both MGF1 entries share one OID, which is also the OID of their key type, so the OID alone
	 * cannot tell them apart and a lookup needs the digest.
	 */
	SHA2_256withRSAandMGF1("SHA256withRSAandMGF1", "1.2.840.113549.1.1.10",
			"http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", SupportedDigestAlgorithm.SHA256, KeyType.RSA_PSS),
	SHA2_512withRSAandMGF1("SHA512withRSAandMGF1", "1.2.840.113549.1.1.10",
			"http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", SupportedDigestAlgorithm.SHA512, KeyType.RSA_PSS),
	SHA1withECDSA("SHA1withECDSA", "1.2.840.10045.4.1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", SupportedDigestAlgorithm.SHA1, KeyType.EC),
	SHA2_224withECDSA("SHA224withECDSA", "1.2.840.10045.4.3.1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", SupportedDigestAlgorithm.SHA224, KeyType.EC),
	SHA2_256withECDSA("SHA256withECDSA", "1.2.840.10045.4.3.2",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", SupportedDigestAlgorithm.SHA256, KeyType.EC),
	SHA2_384withECDSA("SHA384withECDSA", "1.2.840.10045.4.3.3",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", SupportedDigestAlgorithm.SHA384, KeyType.EC),
	SHA2_512withECDSA("SHA512withECDSA", "1.2.840.10045.4.3.4",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", SupportedDigestAlgorithm.SHA512, KeyType.EC);

	/**
	 * Key algorithm OIDs, used when an identifier names only the key and not the digest.
	 */
	private enum KeyType {
		RSA("1.2.840.113549.1.1.1"), RSA_PSS("1.2.840.113549.1.1.10"), EC("1.2.840.10045.2.1");

		private final String oid;

		private KeyType(String oid) {
			this.oid = oid;
		}
	}

	private final String jcaName;
	private final String oid;
	private final String uri;
	private final SupportedDigestAlgorithm digest;
	private final KeyType keyType;

	private SupportedSignatureAlgorithm(String jcaName, String oid, String uri, SupportedDigestAlgorithm digest,
			KeyType keyType) {
		this.jcaName = jcaName;
		this.oid = oid;
		this.uri = uri;
		this.digest = digest;
		this.keyType = keyType;
	}

	@Override
	public String toString() {
		return jcaName;
	}

	/**
	 * @return the algorithm of a certificate's or signer's signature algorithm identifier, or null
	 */
	public static SupportedSignatureAlgorithm fromAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier) {
		if (algorithmIdentifier == null) {
			return null;
		}
		// A null digest means an identifier naming only a key resolves to its SHA-256 algorithm.
		return forAlgorithm(algorithmIdentifier, null);
	}

	/**
	 * Finds the algorithm of an identifier that names either a whole signature algorithm or
	 * only the key algorithm; in the second case the digest decides.
	 */
	public static SupportedSignatureAlgorithm forAlgorithm(AlgorithmIdentifier algorithmIdentifier,
			SupportedDigestAlgorithm digestAlgorithm) {
		if (algorithmIdentifier == null) {
			return null;
		}
		OBJECT_IDENTIFIER id = algorithmIdentifier.getOID();
		SupportedSignatureAlgorithm byKey = null;
		for (SupportedSignatureAlgorithm algorithm : values()) {
			// PSS entries are skipped in the full-OID test because their OID is shared. They are
			// found through the key-type test below, where the digest picks between them.
			if (algorithm.keyType != KeyType.RSA_PSS && new OBJECT_IDENTIFIER(algorithm.oid).equals(id)) {
				return algorithm;
			}
			// For example, the RSA key OID with SHA-384 passes SHA1withRSA and SHA224withRSA,
			// keeps SHA256withRSA as the fallback and returns SHA384withRSA. With a null digest no
			// entry matches, and SHA256withRSA is returned.
			if (new OBJECT_IDENTIFIER(algorithm.keyType.oid).equals(id)) {
				if (algorithm.digest == digestAlgorithm) {
					return algorithm;
				}
				// Only the first entry of the key type that has the default SHA-256 digest is
				// kept. An unknown OID leaves this null, and null is returned.
				if (byKey == null && (algorithm.digest == SupportedDigestAlgorithm.getDefault())) {
					byKey = algorithm;
				}
			}
		}
		return byKey;
	}

	/**
	 * @return the XML Signature URI of RSA with the digest
	 */
	public static String forDigestFirstKeyType(SupportedDigestAlgorithm digestAlgorithm) {
		return forDigest(digestAlgorithm, KeyType.RSA).uri;
	}

	/**
	 * @return the XML Signature URI of ECDSA with the digest
	 */
	public static String forDigestSecondKeyType(SupportedDigestAlgorithm digestAlgorithm) {
		return forDigest(digestAlgorithm, KeyType.EC).uri;
	}

	/**
	 * @return the XML Signature URI of the default (RSA) signature with the digest
	 */
	public static String forDigest(SupportedDigestAlgorithm digestAlgorithm) {
		return forDigest(digestAlgorithm, KeyType.RSA).uri;
	}

	private static SupportedSignatureAlgorithm forDigest(SupportedDigestAlgorithm digestAlgorithm, KeyType keyType) {
		// A null digest falls back to SHA-256. Matching on KeyType keeps the PSS entries out of
		// RSA results.
		SupportedDigestAlgorithm digest = digestAlgorithm == null ? SupportedDigestAlgorithm.getDefault()
				: digestAlgorithm;
		for (SupportedSignatureAlgorithm algorithm : values()) {
			if (algorithm.keyType == keyType && algorithm.digest == digest) {
				return algorithm;
			}
		}
		// When no entry of the key type has the digest, the SHA-256 algorithm of that key type is
		// used.
		return keyType == KeyType.EC ? SHA2_256withECDSA : SHA2_256withRSA;
	}
}
