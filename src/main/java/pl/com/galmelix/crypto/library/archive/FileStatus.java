/*
 * Lists the states of a file sent to the archive, each with a numeric code and a readable
 * description.
 */
package pl.com.galmelix.crypto.library.archive;

/**
 * Where a file sent to the archive stands.
 */
public enum FileStatus {

	NONE(0, "No file"),
	PENDING(1, "Waiting to be sent"),
	SENT(2, "Sent"),
	ARCHIVED(3, "Archived"),
	REJECTED(4, "Rejected"),
	ERROR(5, "Error");

	/**
	 * Codes run from 0 to 5 in declaration order, so each equals the constant's ordinal().
	 */
	private final int code;
	private final String description;

	private FileStatus(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
