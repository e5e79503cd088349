package pl.com.galmelix.crypto.engine.texts;

import java.util.ResourceBundle;

/**
 * Resolves the name of a log message to the text that is logged for it.
 * The texts come from the log message bundle; a name with no text is given back as it is.
 */
public class TextResolver {

	/** Base name of the log message bundle. */
	static final String BUNDLE_NAME = TextResolver.class.getPackage().getName() + ".logmessages";

	private static ResourceBundle bundle;

	/**
	 * A missing bundle stays null, so this flag alone stops a new load on every call.
	 */
	private static boolean loaded = false;

	private TextResolver() {
	}

	public static String resolve(String name) {
		// Same fallback as MessageManager: a name with no text, or no bundle, comes back
		// unchanged.
		return MessageManager.lookup(getBundle(), name);
	}

	private static synchronized ResourceBundle getBundle() {
		if (!loaded) {
			bundle = MessageManager.loadBundle(BUNDLE_NAME);
			loaded = true;
		}
		return bundle;
	}
}
