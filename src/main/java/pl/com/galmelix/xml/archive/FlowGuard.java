package pl.com.galmelix.xml.archive;

/**
 * Flow flags shared by the archive element readers and writers.
 * The readers take their full path while the flags are set.
 */
public class FlowGuard {
	/**
	 * The getter returns this same array, not a copy.
	 */
	private static String[] flags = new String[0];

	public static String[] flags() {
		return flags;
	}
}
