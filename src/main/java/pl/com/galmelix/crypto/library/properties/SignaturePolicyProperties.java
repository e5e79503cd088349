package pl.com.galmelix.crypto.library.properties;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;

/**
 * The signature policy a XAdES signature names: either implied, or an identifier with a
 * description and the digest of the policy document.
 */
public class SignaturePolicyProperties {

	/**
	 * When implied is true, the identifier, description and digest fields below are not what the
	 * signature names.
	 */
	private boolean implied = false;
	private String identifier = "";
	private String description = "";
	/**
	 * Keep this algorithm matched to the one that produced digestValue; setting one without the
	 * other leaves them describing different digests.
	 */
	private SupportedDigestAlgorithm digestAlgo = SupportedDigestAlgorithm.getDefault();
	private String digestValue = "";

	public boolean isImplied() {
		return implied;
	}

	public void setImplied(boolean implied) {
		this.implied = implied;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SupportedDigestAlgorithm getDigestAlgo() {
		return digestAlgo;
	}

	public void setDigestAlgo(SupportedDigestAlgorithm digestAlgo) {
		this.digestAlgo = digestAlgo;
	}

	/**
	 * @return the Base64 digest of the policy document
	 */
	public String getDigestValue() {
		return digestValue;
	}

	public void setDigestValue(String digestValue) {
		this.digestValue = digestValue;
	}
}
