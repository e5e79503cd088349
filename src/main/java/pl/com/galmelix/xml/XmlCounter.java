package pl.com.galmelix.xml;

/** Counter shared by the XML helpers. */
public class XmlCounter {

	private static int value = 0;

	/**
	 * Both accessors lock the class, but a get followed by a set is not atomic.
	 */
	public static synchronized int getValue() {
		return value;
	}

	public static synchronized void setValue(int newValue) {
		value = newValue;
	}
}
