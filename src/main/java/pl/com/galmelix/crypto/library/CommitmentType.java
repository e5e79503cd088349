package pl.com.galmelix.crypto.library;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;

/**
 * Commitment types of ETSI TS 101 733 / 101 903 that a signature may declare.
 */
public enum CommitmentType {

	/**
	 * NOT_SET has neither OID nor URI; both getters return null for it, so check before use.
	 */
	NOT_SET(null, null),
	PROOF_OF_ORIGIN("1.2.840.113549.1.9.16.6.1", "http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin"),
	PROOF_OF_RECEIPT("1.2.840.113549.1.9.16.6.2", "http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt"),
	PROOF_OF_DELIVERY("1.2.840.113549.1.9.16.6.3", "http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery"),
	PROOF_OF_SENDER("1.2.840.113549.1.9.16.6.4", "http://uri.etsi.org/01903/v1.2.2#ProofOfSender"),
	PROOF_OF_APPROVAL("1.2.840.113549.1.9.16.6.5", "http://uri.etsi.org/01903/v1.2.2#ProofOfApproval"),
	PROOF_OF_CREATION("1.2.840.113549.1.9.16.6.6", "http://uri.etsi.org/01903/v1.2.2#ProofOfCreation");

	private final String oid;
	private final String uri;

	private CommitmentType(String oid, String uri) {
		this.oid = oid;
		this.uri = uri;
	}

	/**
	 * @return the object identifier, or null for {@link #NOT_SET}
	 */
	public OBJECT_IDENTIFIER getOID() {
		// A new identifier is built on every call; compare with equals.
		return oid == null ? null : new OBJECT_IDENTIFIER(oid);
	}

	/**
	 * @return the XAdES URI, or null for {@link #NOT_SET}
	 */
	public String getURI() {
		return uri;
	}
}
