package pl.com.galmelix.crypto.provider.toolkit;

import java.util.Date;

import pl.com.galmelix.crypto.provider.KeyCertInfo;

/**
 * Storage item for certificate objects.
 */
public class CertificateItem extends ToolkitItem {
	
	private String label = null;
	private String alias = null;
	private Date validFrom;
	private Date validTo;
	private String issuer;
	private String subject;
	private String serialNumber;
	private String owner = null;
	private KeyCertInfo keyCertInfo;
	private String thumbprint;
	private int keySize = 0;
	private String comment = "";
	private boolean qualifying = false;
	private boolean personal = false;

	private static final String[] texts;

	/**
	 * Creates new instance of the class.
	 */
	public CertificateItem(){
		super.type = ItemType.CERTIFICATE_TYPE;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the keyCertInfo
	 */
	public KeyCertInfo getKeyCertInfo() {
		return keyCertInfo;
	}

	/**
	 * @param keyCertInfo the keyCertInfo to set
	 */
	public void setKeyCertInfo(KeyCertInfo keyCertInfo) {
		this.keyCertInfo = keyCertInfo;
	}

	/**
	 * @return the thumbprint
	 */
	public String getThumbprint() {
		return thumbprint;
	}

	/**
	 * @param thumbprint the thumbprint to set
	 */
	public void setThumbprint(String thumbprint) {
		this.thumbprint = thumbprint;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getType().toString());
		sb.append(texts[1]);
		sb.append(thumbprint);
		sb.append(texts[3]);
		sb.append(texts[0]);
		sb.append(this.getLabel());
		sb.append(texts[2] + super.getDescription());
		return sb.toString();
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the validFrom
	 */
	public Date getValidFrom() {
		return validFrom;
	}

	/**
	 * @param validFrom the validFrom to set
	 */
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	/**
	 * @return the validTo
	 */
	public Date getValidTo() {
		return validTo;
	}

	/**
	 * @param validTo the validTo to set
	 */
	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	/**
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer the issuer to set
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the keySize
	 */
	public int getKeySize() {
		return keySize;
	}

	/**
	 * @param keySize the keySize to set
	 */
	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return this.comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the qualifying
	 */
	public boolean isQualifying() {
		return qualifying;
	}
	
	/**
	 * @return the personal
	 */
	public boolean isPersonal() {
		return personal;
	}

	/**
	 * @param qualifying the qualifying to set
	 */
	public void setQualifying(boolean qualifying) {
		this.qualifying = qualifying;
	}
	
	/**
	 * @param personal the personal to set
	 */
	public void setPersonal(boolean personal) {
		this.personal = personal;
	}
	
	static {
		String[] decoded = new String[4];
		int count = 0;
		// each packed string is a run of parts, every part after the first led by its length
		String packed = "";
		int packedLength = "".length();
		char partLength = '\t';
		int position = -1;
		while (true) {
			position++;
			if (packed.isEmpty()) {
				break;
			}
			decoded[count++] = decode(packed.substring(position, position + partLength), 58);
			if ((position += partLength) >= packedLength) break;
			partLength = packed.charAt(position);
		}
		packed = "";
		packedLength = "".length();
		partLength = '\t';
		position = -1;
		while (true) {
			position++;
			if (packed.isEmpty()) {
				break;
			}
			decoded[count++] = decode(packed.substring(position, position + partLength), 48);
			if ((position += partLength) >= packedLength) break;
			partLength = packed.charAt(position);
		}
		texts = decoded;
	}

	/**
	 * Removes the XOR mask from one stored text.
	 * 
	 * @param encoded - the masked text
	 * @param seed - the seed mixed into the mask
	 * @return the plain text, interned.
	 */
	private static String decode(String encoded, int seed) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 123;
					break;
				case 4:
					mask = 43;
					break;
				case 5:
					mask = 75;
					break;
				default:
					mask = 88;
					break;
			}
			chars[index] = (char) (chars[index] ^ (seed ^ mask));
			index++;
		}
		return new String(chars).intern();
	}
}
