package pl.com.galmelix.transport;

import java.net.URI;
import java.net.URISyntaxException;

/** Data to be processed: a file or URL given by its URI, or a buffer in memory. */
public class InputData {

	//inputs above 10 MiB are read as streams, not into memory
	public static final long BIG_FILE_SIZE = 10485760L;

	private URI uri = null;
	private byte[] data = null;

	public InputData(URI uri) {
		this.uri = uri;
	}

	/**
	 * The array is kept, not copied, so later changes by the caller show in later reads.
	 */
	public InputData(byte[] data) {
		this.data = data;
	}

	public URI getInputURI() {
		return uri;
	}

	byte[] getData() {
		return data;
	}

	//name of the file at the end of the URI's path; null for data in memory
	public String getFileName() {
		if (uri == null || uri.getPath() == null) {
			return null;
		}
		String path = uri.getPath();
		// E.g. "/docs/a.xml" gives "a.xml"; a path ending in '/' gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	//the file name as a relative URI, as a reference to the data names it
	public URI getInputNameAsURI() {
		try {
			// Built from the path part alone, so characters such as spaces are percent-encoded.
			return new URI(null, null, getFileName(), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public boolean isBigFile() {
		// Only an absolute local file URI without a fragment can count as big. A missing file has
		// length 0, so it is never big.
		if (uri == null || !DataReader.isLocalFile(uri) || !uri.isAbsolute() || uri.getFragment() != null) {
			return false;
		}
		return DataReader.toFile(uri).length() > BIG_FILE_SIZE;
	}
}
