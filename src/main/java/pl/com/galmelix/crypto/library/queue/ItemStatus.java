package pl.com.galmelix.crypto.library.queue;

/**
 * The status of a queued document. {@link #NONE}, {@link #PROCESSED} and {@link #EXPORT_ERROR}
 * are the statuses themselves; {@link #withMessage(String)} gives the same status with a
 * message attached.
 */
public final class ItemStatus {

	/**
	 * Compare statuses by getName(), not ==, because withMessage returns a new instance that is
	 * never one of these constants.
	 */
	public static final ItemStatus NONE = new ItemStatus("NONE", null);
	public static final ItemStatus PROCESSED = new ItemStatus("PROCESSED", null);
	public static final ItemStatus EXPORT_ERROR = new ItemStatus("EXPORT_ERROR", null);

	private final String name;
	private final String message;

	private ItemStatus(String name, String message) {
		this.name = name;
		this.message = message;
	}

	/**
	 * @return this status with the message
	 */
	public ItemStatus withMessage(String message) {
		// The name is carried over, so the copy still belongs to the same status by name.
		return new ItemStatus(name, message);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the message attached, or null
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// For example, EXPORT_ERROR with message "disk full" prints "EXPORT_ERROR: disk full".
		return message == null ? name : name + ": " + message;
	}
}
