package pl.com.galmelix.crypto.library.properties;

/**
 * The value of a provider setting, handed to the library.
 */
public class LibraryProperties {

	/**
	 * Null until set; there is no default value.
	 */
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
