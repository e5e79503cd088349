package pl.com.galmelix.xml.dom;

/**
 * Switches that decide how the lists and the unsigned properties are read and written.
 */
public class FeatureFlags {
	/**
	 * No setter exists, so primaryFlag always returns true and secondaryFlag always false.
	 */
	private static boolean alpha = true;
	private static boolean beta = false;

	public static boolean isAlpha() {
		return alpha;
	}

	public static boolean isBeta() {
		return beta;
	}

	// lists read their entries while the primary flag is up
	public static boolean primaryFlag() {
		return alpha;
	}

	// lists stop after their first entry while the secondary flag is up
	public static boolean secondaryFlag() {
		return beta;
	}
}
