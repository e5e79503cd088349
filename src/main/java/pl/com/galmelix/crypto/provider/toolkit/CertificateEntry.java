package pl.com.galmelix.crypto.provider.toolkit;

/**
 * A certificate to be written to a token: its DER encoding, label and CKA_ID.
 */
public class CertificateEntry {
	/**
	 * Arrays are kept as passed, not copied, so later changes the caller makes show in the entry.
	 */
	private byte[] encoded;
	private String label;
	private byte[] id;
	/**
	 * Never set by the constructors; only setTrusted marks a certificate as trusted.
	 */
	private boolean trusted = false;

	/**
	 * @param encoded - the DER encoded certificate
	 * @param label - the label of the object on the token
	 * @param id - the CKA_ID, the same as of the key pair, or null
	 */
	public CertificateEntry(byte[] encoded, String label, byte[] id) {
		this.encoded = encoded;
		this.label = label;
		this.id = id;
	}

	/**
	 * @param encoded - the DER encoded certificate
	 */
	public CertificateEntry(byte[] encoded) {
		// Label and CKA_ID stay null until the setters are called.
		this(encoded, null, null);
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}

	/**
	 * @return true for a CA certificate stored as trusted (CKA_TRUSTED).
	 */
	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}
}
