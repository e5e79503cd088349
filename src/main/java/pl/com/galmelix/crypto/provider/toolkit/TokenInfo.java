/*
 * Holds a snapshot of a PKCS#11 module's library information and of its token's information,
 * copied field by field from the IAIK wrapper objects by the two-argument constructor. Text fields
 * are trimmed and versions turned into text, while flags, PIN lengths and memory sizes are kept as
 * raw longs. The is... methods read their answers from the stored flags bitmask, so a change made
 * through setFlags is seen by them at once.
 */
package pl.com.galmelix.crypto.provider.toolkit;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Information on a PKCS#11 module and its token: labels, versions, PIN lengths, memory and flags.
 */
public class TokenInfo {
	/**
	 * Filled only from the module argument; these stay null when it is null.
	 */
	private String libraryDescription;
	private String libraryManufacturer;
	private String libraryVersion;
	/**
	 * Filled, with the fields below, only from the token argument; when it is null the strings
	 * stay null and the numbers 0.
	 */
	private String label;
	private String manufacturer;
	private String model;
	private String serialNumber;
	private String hardwareVersion;
	private String firmwareVersion;
	private long flags;
	private long minPinLength;
	private long maxPinLength;
	private long totalPublicMemory;
	private long freePublicMemory;
	private long totalPrivateMemory;
	private long freePrivateMemory;

	/**
	 * Creates an empty information.
	 */
	public TokenInfo() {
	}

	/**
	 * Copies the information of the module and of its token.
	 * 
	 * @param module - the module's information, or null
	 * @param token - the token's information, or null
	 */
	public TokenInfo(Info module, iaik.pkcs.pkcs11.TokenInfo token) {
		if (module != null) {
			// PKCS#11 pads these fixed-length text fields with blanks, so trimming gives the bare
			// value; TokenDescription.trim passes null through.
			libraryDescription = TokenDescription.trim(module.getLibraryDescription());
			libraryManufacturer = TokenDescription.trim(module.getManufacturerID());
			// Version objects are kept as their String.valueOf text rather than as numbers.
			libraryVersion = String.valueOf(module.getLibraryVersion());
		}
		if (token != null) {
			label = TokenDescription.trim(token.getLabel());
			manufacturer = TokenDescription.trim(token.getManufacturerID());
			model = TokenDescription.trim(token.getModel());
			serialNumber = TokenDescription.trim(token.getSerialNumber());
			hardwareVersion = String.valueOf(token.getHardwareVersion());
			firmwareVersion = String.valueOf(token.getFirmwareVersion());
			// Kept as the whole CKF_ bitmask; each is... method below tests one bit of it.
			flags = token.getFlags();
			minPinLength = token.getMinPinLen();
			maxPinLength = token.getMaxPinLen();
			// Sizes are copied as the token reports them, without conversion.
			totalPublicMemory = token.getTotalPublicMemory();
			freePublicMemory = token.getFreePublicMemory();
			totalPrivateMemory = token.getTotalPrivateMemory();
			freePrivateMemory = token.getFreePrivateMemory();
		}
	}

	public String getLibraryDescription() {
		return libraryDescription;
	}

	public String getLibraryManufacturer() {
		return libraryManufacturer;
	}

	public String getLibraryVersion() {
		return libraryVersion;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * @return the token's CKF_ flags
	 */
	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public long getMinPinLength() {
		return minPinLength;
	}

	public long getMaxPinLength() {
		return maxPinLength;
	}

	public long getTotalPublicMemory() {
		return totalPublicMemory;
	}

	public long getFreePublicMemory() {
		return freePublicMemory;
	}

	public long getTotalPrivateMemory() {
		return totalPrivateMemory;
	}

	public long getFreePrivateMemory() {
		return freePrivateMemory;
	}

	/**
	 * For example, flags holding the CKF_TOKEN_INITIALIZED and CKF_LOGIN_REQUIRED bits make this
	 * and isLoginRequired true, and the PIN and write-protection tests false.
	 */
	public boolean isTokenInitialized() {
		return (flags & PKCS11Constants.CKF_TOKEN_INITIALIZED) != 0;
	}

	public boolean isLoginRequired() {
		return (flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
	}

	public boolean isUserPinInitialized() {
		return (flags & PKCS11Constants.CKF_USER_PIN_INITIALIZED) != 0;
	}

	public boolean isUserPinLocked() {
		return (flags & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0;
	}

	public boolean isUserPinFinalTry() {
		return (flags & PKCS11Constants.CKF_USER_PIN_FINAL_TRY) != 0;
	}

	public boolean isWriteProtected() {
		return (flags & PKCS11Constants.CKF_WRITE_PROTECTED) != 0;
	}

	@Override
	public String toString() {
		// Null fields show as the word null, as string concatenation prints them.
		return label + " " + manufacturer + " " + model + " " + serialNumber;
	}
}
