package pl.com.galmelix.crypto.library.archive;

import java.net.URI;

/**
 * A file handed to the archive, with its status.
 */
public class ArchiveFile {

	/**
	 * The location is fixed; only the status changes.
	 */
	private final URI location;
	/**
	 * A new file starts as PENDING, not NONE.
	 */
	private FileStatus status = FileStatus.PENDING;

	public ArchiveFile(URI location) {
		this.location = location;
	}

	public URI getLocation() {
		return location;
	}

	public FileStatus getStatus() {
		return status;
	}

	public void setStatus(FileStatus status) {
		this.status = status;
	}
}
