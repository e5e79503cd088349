package pl.com.galmelix.crypto.provider.toolkit;

import iaik.pkcs.pkcs11.Session;

import pl.com.galmelix.crypto.provider.interfaces.IPrivateProvider;

/**
 * A session on a token with the key pair it works on.
 */
public class TokenSession {
	private Session session;
	/**
	 * -1 marks "no handle"; the handles stay -1 until the setters store them.
	 */
	private long privateKeyHandle = -1;
	private long publicKeyHandle = -1;
	/**
	 * The CKA_ID array is kept as given, not copied.
	 */
	private byte[] keyId;
	private String keyLabel;
	/**
	 * BOTH unless set.
	 */
	private KeyUsage keyUsage = KeyUsage.BOTH;
	/**
	 * Null unless set.
	 */
	private IPrivateProvider provider;

	/**
	 * Creates a session holder without a session.
	 */
	public TokenSession() {
	}

	/**
	 * @param session - the PKCS#11 session
	 */
	public TokenSession(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * @return the PKCS#11 handle of the session, or -1 if there is none.
	 */
	public long getSessionHandle() {
		// With no session this reads -1, the same marker as the key handles.
		return session == null ? -1 : session.getSessionHandle();
	}

	/**
	 * @return the handle of the private key, or -1 if none is set.
	 */
	public long getPrivateKeyHandle() {
		return privateKeyHandle;
	}

	public void setPrivateKeyHandle(long privateKeyHandle) {
		this.privateKeyHandle = privateKeyHandle;
	}

	/**
	 * @return the handle of the public key, or -1 if none is set.
	 */
	public long getPublicKeyHandle() {
		return publicKeyHandle;
	}

	public void setPublicKeyHandle(long publicKeyHandle) {
		this.publicKeyHandle = publicKeyHandle;
	}

	/**
	 * @return the CKA_ID shared by the key pair and its certificate
	 */
	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public String getKeyLabel() {
		return keyLabel;
	}

	public void setKeyLabel(String keyLabel) {
		this.keyLabel = keyLabel;
	}

	public KeyUsage getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(KeyUsage keyUsage) {
		this.keyUsage = keyUsage;
	}

	/**
	 * @return the provider that opened the session and signs with the token's keys, or null
	 */
	public IPrivateProvider getProvider() {
		return provider;
	}

	public void setProvider(IPrivateProvider provider) {
		this.provider = provider;
	}
}
