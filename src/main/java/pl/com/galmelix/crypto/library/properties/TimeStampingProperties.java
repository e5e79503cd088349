package pl.com.galmelix.crypto.library.properties;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;

/**
 * Where and how time stamps are requested.
 */
public class TimeStampingProperties {

	/**
	 * Null until set; requests need a host before they can go out.
	 */
	private String timeStampHost;
	private String policy;
	/**
	 * Request signing and basic authentication are set separately; either, both or neither may be
	 * on.
	 */
	private boolean authorisation = false;
	private String basicAuthUsername;
	private String basicAuthPassword;
	/**
	 * The request digest is chosen here, apart from the digest in SigningProperties, so the two
	 * can differ.
	 */
	private SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.getDefault();
	private KeyCertInfo keyCertInfo;
	private IPublicProvider publicProvider;

	/**
	 * @return the address of the time-stamp server
	 */
	public String getTimeStampHost() {
		return timeStampHost;
	}

	public void setTimeStampHost(String timeStampHost) {
		this.timeStampHost = timeStampHost;
	}

	/**
	 * @return the object identifier of the requested policy, or null or empty for none
	 */
	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * @return true when requests are signed with {@link #getKeyCertInfo()}
	 */
	public boolean isAuthorisation() {
		return authorisation;
	}

	public void setAuthorisation(boolean authorisation) {
		this.authorisation = authorisation;
	}

	public String getBasicAuthUsername() {
		return basicAuthUsername;
	}

	public void setBasicAuthUsername(String basicAuthUsername) {
		this.basicAuthUsername = basicAuthUsername;
	}

	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}

	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}

	public SupportedDigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(SupportedDigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public KeyCertInfo getKeyCertInfo() {
		return keyCertInfo;
	}

	public void setKeyCertInfo(KeyCertInfo keyCertInfo) {
		this.keyCertInfo = keyCertInfo;
	}

	/**
	 * @return the provider that hashes the requests; the software provider unless one was set
	 */
	public synchronized IPublicProvider getPublicProvider() {
		if (publicProvider == null) {
			publicProvider = new PublicProvider();
		}
		return publicProvider;
	}

	public void setPublicProvider(IPublicProvider publicProvider) {
		this.publicProvider = publicProvider;
	}
}
