package pl.com.galmelix.crypto.provider.toolkit;

/**
 * A certificate request to be signed with a certificate's key on the token.
 */
public class SignRequest {
	/**
	 * Both references are held as given; the empty constructor leaves them null, so set them
	 * before use.
	 */
	private CertificateItem certificate;
	private TokenSession tokenSession;
	/**
	 * False unless set, so no new key pair is generated for the request.
	 */
	private boolean newKey = false;

	/**
	 * @param certificate - the certificate whose key signs the request and whose subject it carries
	 * @param tokenSession - the session with the key pair the request is for
	 * @param newKey - true to generate a new key pair for the request
	 */
	public SignRequest(CertificateItem certificate, TokenSession tokenSession, boolean newKey) {
		this.certificate = certificate;
		this.tokenSession = tokenSession;
		this.newKey = newKey;
	}

	/**
	 * Creates an empty request.
	 */
	public SignRequest() {
	}

	public CertificateItem getCertificate() {
		return certificate;
	}

	public void setCertificate(CertificateItem certificate) {
		this.certificate = certificate;
	}

	public TokenSession getTokenSession() {
		return tokenSession;
	}

	public void setTokenSession(TokenSession tokenSession) {
		this.tokenSession = tokenSession;
	}

	public boolean isNewKey() {
		return newKey;
	}

	public void setNewKey(boolean newKey) {
		this.newKey = newKey;
	}
}
