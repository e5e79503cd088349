package pl.com.galmelix.xml.model;

/**
 * The prefix under which the signature elements are written, shared by all of them.
 */
public class Environment {

	/** The W3C XML signature namespace. */
	public static final String NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * One static value for all threads and writers, read each time an element is written. A
	 * non-empty value must end in a colon.
	 */
	private static String prefix = "ds:";

	public static String getPrefix() {
		return prefix;
	}

	public static void setPrefix(String aPrefix) {
		prefix = aPrefix == null ? "" : aPrefix;
	}

	/** @return the prefix put before the element names */
	public static String getTagPrefix() {
		return getPrefix();
	}

	/** @return the prefix, as the value its namespace declaration is built from */
	public static String getValue() {
		return getPrefix();
	}

	/** @return the name of the namespace declaration attribute for the current prefix */
	public static String getNamespaceAttribute() {
		if (prefix.length() > 0)
			return "xmlns:" + prefix.substring(0, prefix.length() - 1);
		return "xmlns";
	}
}
