package pl.com.galmelix.crypto.provider.toolkit;

/**
 * The subject of a certificate request and the key it is made for.
 */
public class SubjectDetails {
	/**
	 * All subject fields start null; nothing in this class checks or fills them.
	 */
	private String country;
	private String stateOrProvince;
	private String locality;
	private String organization;
	private String organizationalUnit;
	private String secondOrganizationalUnit;
	private String commonName;
	private String organizationIdentifier;
	private String email;
	/**
	 * Defaults give a new 2048-bit key pair for both signing and encryption.
	 */
	private int keyLength = 2048;
	private KeyUsage keyUsage = KeyUsage.BOTH;
	/**
	 * True by default, so tokenSession is needed only after setNewKey(false).
	 */
	private boolean newKey = true;
	/**
	 * Null until set.
	 */
	private TokenSession tokenSession;

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince = stateOrProvince;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getSecondOrganizationalUnit() {
		return secondOrganizationalUnit;
	}

	public void setSecondOrganizationalUnit(String secondOrganizationalUnit) {
		this.secondOrganizationalUnit = secondOrganizationalUnit;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getOrganizationIdentifier() {
		return organizationIdentifier;
	}

	public void setOrganizationIdentifier(String organizationIdentifier) {
		this.organizationIdentifier = organizationIdentifier;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the length in bits of a new key; 2048 unless set.
	 */
	public int getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public KeyUsage getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(KeyUsage keyUsage) {
		this.keyUsage = keyUsage;
	}

	/**
	 * @return true to generate a new key pair, false to use the one of the token session.
	 */
	public boolean isNewKey() {
		return newKey;
	}

	public void setNewKey(boolean newKey) {
		this.newKey = newKey;
	}

	/**
	 * @return the session with the existing key pair, used when no new key is made
	 */
	public TokenSession getTokenSession() {
		return tokenSession;
	}

	public void setTokenSession(TokenSession tokenSession) {
		this.tokenSession = tokenSession;
	}
}
