package pl.com.galmelix.xml.config;

/**
 * Value of the attribute that qualifies an element value (how the value is to be read).
 */
public class Attribute {
	private final String value;

	private Attribute(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Null stays null; otherwise surrounding whitespace is trimmed, so " a " and "a" give the same
	 * value.
	 */
	public static Attribute parse(String value) {
		if (value == null) {
			return null;
		}
		return new Attribute(value.trim());
	}

	@Override
	public String toString() {
		return value;
	}
}
