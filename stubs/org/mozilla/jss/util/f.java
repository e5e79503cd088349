// Stand-in for the renamed JSS fork's class f: the check for code that must not be reached.
// Written for this project (no BouncyCastle work needed here).
package org.mozilla.jss.util;

public class f {

	/** Fails: the caller reached a point that should be impossible. */
	public static void a(String message) {
		throw new IllegalStateException("Should not be reached: " + message);
	}
}
