package pl.com.galmelix.asn1.cipher;

/**
 * The mode shared by the container classes; it is set (empty by default) while
 * the containers are written and read in full.
 */
public class Config {

	/**
	 * One value for every caller in the class loader; it starts empty, not null.
	 */
	private static String value = "";

	public static String getValue() {
		return value;
	}

	public static void setValue(String newValue) {
		value = newValue;
	}
}
