package org.mozilla.jss.b;

/**
 * Switch read by {@link m}: when on, m skips its argument checks and keeps the
 * encoding of its first value in place of the second.
 */
public class l {

	/**
	 * Static, so one setting is shared by all code in the JVM; it starts off.
	 */
	private static boolean on = false;

	public static boolean c() {
		return on;
	}

	public static void a(boolean value) {
		on = value;
	}
}
