package pl.com.galmelix.crypto.library.wrappers;

import java.net.URI;

/**
 * Data that a signature references: either the location of the data or the data itself,
 * under the key (the reference URI) the signature names it by.
 */
public class ReferenceWrapper {

	private URI dataLocation;
	private byte[] dataValue;
	private String dataKey;

	public ReferenceWrapper(URI dataLocation) {
		this.dataLocation = dataLocation;
		// The key defaults to the URI text; for example, URI "data.xml" gives the key "data.xml",
		// which must match the reference URI in the signature.
		this.dataKey = dataLocation == null ? null : dataLocation.toString();
	}

	/**
	 * No key is set here; call setDataKey so the data can be matched to its reference.
	 */
	public ReferenceWrapper(byte[] dataValue) {
		// The array is held as given, not copied.
		this.dataValue = dataValue;
	}

	public URI getDataLocation() {
		return dataLocation;
	}

	public byte[] getDataValue() {
		return dataValue;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
}
