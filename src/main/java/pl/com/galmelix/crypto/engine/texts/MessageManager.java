package pl.com.galmelix.crypto.engine.texts;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the text of a message by its key in the message bundle.
 * A key that has no text (or no bundle at all) is given back as it is,
 * so that callers can still format and show it.
 */
public class MessageManager {

	/** Base name of the message bundle. */
	static final String BUNDLE_NAME = MessageManager.class.getPackage().getName() + ".messages";

	/**
	 * Null both before loading and when no bundle exists, so it cannot tell on its own whether
	 * loading was tried.
	 */
	private static ResourceBundle bundle;

	/**
	 * Kept apart from the bundle; without it a missing bundle would be looked up again on every
	 * call.
	 */
	private static boolean loaded = false;

	private MessageManager() {
	}

	public static String getMessage(String key) {
		return lookup(getBundle(), key);
	}

	/**
	 * Synchronized so that the bundle is loaded at most once; a failed load is not tried again.
	 */
	private static synchronized ResourceBundle getBundle() {
		if (!loaded) {
			bundle = loadBundle(BUNDLE_NAME);
			loaded = true;
		}
		return bundle;
	}

	/**
	 * @return the bundle of the given base name, or null when there is none
	 */
	static ResourceBundle loadBundle(String baseName) {
		try {
			return ResourceBundle.getBundle(baseName);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * @return the text of the key in the bundle, or the key itself when the bundle does not hold it
	 */
	static String lookup(ResourceBundle bundle, String key) {
		// A null key comes back as null, and a missing text as the key itself.
		if (bundle == null || key == null || !bundle.containsKey(key))
			return key;
		return bundle.getString(key);
	}
}
