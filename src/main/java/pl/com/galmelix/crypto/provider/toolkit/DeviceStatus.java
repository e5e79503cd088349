package pl.com.galmelix.crypto.provider.toolkit;

/**
 * Result of a device check: whether the device is there and the error it reported.
 */
public class DeviceStatus {
	private final boolean present;
	private final long errorCode;
	private final String message;

	/**
	 * A device that is present and reported no error.
	 */
	public DeviceStatus() {
		// Same as (true, 0, null), so isOk() is true.
		this(true, 0, null);
	}

	/**
	 * @param present - true if the device is present
	 * @param errorCode - the error the device reported, 0 for none
	 * @param message - the description of the error, or null
	 */
	public DeviceStatus(boolean present, long errorCode, String message) {
		this.present = present;
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * @return true if the device is present.
	 */
	public boolean isPresent() {
		return present;
	}

	/**
	 * @return the error code, 0 if none.
	 */
	public long getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the error description, or null.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return true if the device is present and reported no error.
	 */
	public boolean isOk() {
		// A present device with a nonzero error is not OK, and neither is an absent one with error
		// 0.
		return present && errorCode == 0;
	}

	@Override
	public String toString() {
		// Non-OK output is an optional "absent " prefix, the error code in hex, then the message
		// if any; e.g. (false, 255, null) gives "absent ff" and (true, 16, "busy") gives "10
		// busy".
		return isOk() ? "OK" : (present ? "" : "absent ") + Long.toHexString(errorCode) + (message == null ? "" : " " + message);
	}
}
