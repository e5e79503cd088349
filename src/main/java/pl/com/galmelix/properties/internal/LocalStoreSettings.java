package pl.com.galmelix.properties.internal;

import java.util.Properties;

/**
 * Settings of the local certificate store, as set through the property registry.
 */
public class LocalStoreSettings {

	private static final Properties properties = new Properties();

	private LocalStoreSettings() {
	}

	/**
	 * A null value removes the key, as Properties can't hold null values.
	 */
	public static synchronized void set(String key, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}

	/**
	 * @return a copy of the settings
	 */
	public static synchronized Properties getProperties() {
		// Copied under the lock, so later set() calls don't change what the caller holds.
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}
}
