package pl.com.galmelix.config;

/**
 * Reads configuration values given from outside: a Java system property, or else an environment variable of the same name.
 */
public class ConfigUtil {

	private ConfigUtil() {
	}

	/**
	 * @return the value of the system property, else of the environment variable, else null
	 */
	public static String getProperty(String name) {
		String value = System.getProperty(name);
		// A system property that is set wins over the environment variable, even when its value is
		// empty.
		if (value == null)
			value = System.getenv(name);
		return value;
	}
}
