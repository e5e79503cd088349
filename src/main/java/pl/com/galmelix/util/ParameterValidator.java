package pl.com.galmelix.util;

/**
 * Checks of method arguments; a failed check throws an {@link IllegalArgumentException} naming the argument.
 */
public class ParameterValidator {

	private ParameterValidator() {
	}

	public static void assertNotNull(String name, Object value) {
		if (value == null)
			throw new IllegalArgumentException(name);
	}

	public static void assertNotEmpty(String name, String value) {
		// Both null and "" fail; a text of blanks passes.
		if (StringUtil.isEmpty(value))
			throw new IllegalArgumentException(name);
	}

	/**
	 * Checks that min &lt;= value &lt;= max.
	 */
	public static void assertRange(String name, int value, int min, int max) {
		if (value < min || value > max)
			throw new IllegalArgumentException(name + " = " + value + " [" + min + ", " + max + "]");
	}
}
