package pl.com.galmelix.crypto.provider.toolkit;

import iaik.pkcs.pkcs11.SlotInfo;

/**
 * Description of a token in a slot of a PKCS#11 module: what lists it and what identifies it.
 */
public class TokenDescription {
	private long slotId;
	private String slotDescription;
	private String slotManufacturer;
	private String tokenLabel;
	private String tokenManufacturer;
	private String tokenModel;
	private String moduleSerialNumber;
	/**
	 * Not part of equals or hashCode, so opening or dropping a session keeps the description equal
	 * and its hash unchanged.
	 */
	private TokenSession session;

	/**
	 * Creates an empty description.
	 */
	public TokenDescription() {
	}

	/**
	 * Creates the description of the token in a slot.
	 * 
	 * @param slotId - the slot's id
	 * @param slotInfo - the slot's information
	 * @param tokenInfo - the information of the token in the slot
	 */
	public TokenDescription(long slotId, SlotInfo slotInfo, iaik.pkcs.pkcs11.TokenInfo tokenInfo) {
		this.slotId = slotId;
		// Either info may be null; the matching fields then stay null.
		if (slotInfo != null) {
			this.slotDescription = trim(slotInfo.getSlotDescription());
			this.slotManufacturer = trim(slotInfo.getManufacturerID());
		}
		if (tokenInfo != null) {
			this.tokenLabel = trim(tokenInfo.getLabel());
			this.tokenManufacturer = trim(tokenInfo.getManufacturerID());
			this.tokenModel = trim(tokenInfo.getModel());
			this.moduleSerialNumber = trim(tokenInfo.getSerialNumber());
		}
	}

	/**
	 * PKCS#11 pads its fixed-length text fields with spaces, so values are trimmed; null stays
	 * null.
	 */
	static String trim(String value) {
		return value == null ? null : value.trim();
	}

	public long getSlotId() {
		return slotId;
	}

	public void setSlotId(long slotId) {
		this.slotId = slotId;
	}

	public String getSlotDescription() {
		return slotDescription;
	}

	public String getSlotManufacturer() {
		return slotManufacturer;
	}

	public String getTokenLabel() {
		return tokenLabel;
	}

	public String getTokenManufacturer() {
		return tokenManufacturer;
	}

	public String getTokenModel() {
		return tokenModel;
	}

	/**
	 * @return the serial number of the token
	 */
	public String getModuleSerialNumber() {
		return moduleSerialNumber;
	}

	public void setModuleSerialNumber(String moduleSerialNumber) {
		this.moduleSerialNumber = moduleSerialNumber;
	}

	/**
	 * @return the session opened on the token, or null if none is open
	 */
	public TokenSession getSession() {
		return session;
	}

	public void setSession(TokenSession session) {
		this.session = session;
	}

	/**
	 * Two descriptions are equal when they name the same token in the same slot.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TokenDescription)) {
			return false;
		}
		TokenDescription other = (TokenDescription) obj;
		// Slot description, manufacturers and model are ignored; the same token in another slot is
		// a different description.
		return slotId == other.slotId
				&& same(tokenLabel, other.tokenLabel)
				&& same(moduleSerialNumber, other.moduleSerialNumber);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields of equals. E.g. slot 1 with null label and serial: 1, then
		// 1*31+0 = 31, then 31*31+0 = 961.
		int hash = Long.hashCode(slotId);
		hash = hash * 31 + (tokenLabel == null ? 0 : tokenLabel.hashCode());
		hash = hash * 31 + (moduleSerialNumber == null ? 0 : moduleSerialNumber.hashCode());
		return hash;
	}

	@Override
	public String toString() {
		// Null fields print as "null".
		return slotId + " " + slotDescription + " " + tokenLabel + " " + moduleSerialNumber;
	}
}
