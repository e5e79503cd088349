// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.common.xml.security.core.utils;

/**
 * The library's shared settings: which XPath matcher the transforms use.
 */
public final class SettingsProvider {

	private static final SettingsProvider INSTANCE = new SettingsProvider();

	private SettingsProvider() {
	}

	public static SettingsProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a new matcher; a matcher keeps its last compiled expression, so each filter gets its own
	 */
	public NodeMatcher getMatcher() {
		return new NodeMatcher();
	}
}
