package pl.com.galmelix.xml.container;

/**
 * Data file kept in a signature container beside the signature: its name in the container
 * and its content, for verifying a detached signature.
 */
public class AttachedData {
	private final String name;
	private final byte[] data;

	/**
	 * The array is kept as passed, not copied, so later changes by the caller show through
	 * getData.
	 */
	public AttachedData(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}
}
