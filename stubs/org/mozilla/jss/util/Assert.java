// Stand-in for the renamed JSS fork's Assert: the check for code that must not be reached.
// Written for this project (no BouncyCastle work needed here).
package org.mozilla.jss.util;

public class Assert {

	/** Fails: the caller reached a point that should be impossible. */
	public static void notReached(String message) {
		throw new IllegalStateException("Should not be reached: " + message);
	}
}
