package pl.com.galmelix.crypto.library;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;

/**
 * Digest algorithms. {@link #toString()} gives the name the JDK knows the algorithm by.
 */
public enum SupportedDigestAlgorithm {

	SHA1("SHA-1", "1.3.14.3.2.26", "http://www.w3.org/2000/09/xmldsig#sha1"),
	SHA224("SHA-224", "2.16.840.1.101.3.4.2.4", "http://www.w3.org/2001/04/xmldsig-more#sha224"),
	/**
	 * The SHA-256 and SHA-512 URIs are those of XML Encryption; fromURI matches only these exact
	 * strings.
	 */
	SHA256("SHA-256", "2.16.840.1.101.3.4.2.1", "http://www.w3.org/2001/04/xmlenc#sha256"),
	SHA384("SHA-384", "2.16.840.1.101.3.4.2.2", "http://www.w3.org/2001/04/xmldsig-more#sha384"),
	SHA512("SHA-512", "2.16.840.1.101.3.4.2.3", "http://www.w3.org/2001/04/xmlenc#sha512");

	private final String jdkName;
	private final String oid;
	private final String uri;

	private SupportedDigestAlgorithm(String jdkName, String oid, String uri) {
		this.jdkName = jdkName;
		this.oid = oid;
		this.uri = uri;
	}

	/**
	 * Also the digest that SupportedSignatureAlgorithm falls back to when none is given or none
	 * matches.
	 */
	public static SupportedDigestAlgorithm getDefault() {
		return SHA256;
	}

	public OBJECT_IDENTIFIER getOid() {
		// A new identifier on every call; compare with equals, not ==.
		return new OBJECT_IDENTIFIER(oid);
	}

	public OBJECT_IDENTIFIER getOID() {
		return getOid();
	}

	/**
	 * @return the XML Signature URI of the algorithm
	 */
	public String getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return jdkName;
	}

	/**
	 * @return the algorithm of the XML Signature URI, or null when none matches
	 */
	public static SupportedDigestAlgorithm fromURI(String uri) {
		if (uri == null) {
			return null;
		}
		// Blanks around the URI are dropped; the match is case-sensitive.
		String value = uri.trim();
		for (SupportedDigestAlgorithm algorithm : values()) {
			if (algorithm.uri.equals(value)) {
				return algorithm;
			}
		}
		return null;
	}

	/**
	 * @return the algorithm of the object identifier, or null when none matches
	 */
	public static SupportedDigestAlgorithm fromOid(OBJECT_IDENTIFIER oid) {
		if (oid == null) {
			return null;
		}
		for (SupportedDigestAlgorithm algorithm : values()) {
			// Builds one identifier per constant on each call.
			if (algorithm.getOid().equals(oid)) {
				return algorithm;
			}
		}
		return null;
	}
}
