package pl.com.galmelix.xml.model;

/**
 * The prefix of the signature elements, as the transforms read it; one value with {@link Environment}.
 */
public class NamespacePrefix {

	public static String get() {
		// Reads the same static field as Environment, so setPrefix changes this too.
		return Environment.getPrefix();
	}
}
