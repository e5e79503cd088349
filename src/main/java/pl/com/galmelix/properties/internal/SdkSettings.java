package pl.com.galmelix.properties.internal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * General settings of the SDK, as set through the property registry.
 * A setting is known by the last part of its key (after the last dot), in any case;
 * flags are "true" or "false" and are off until set.
 */
public class SdkSettings {

	private static final String XML_OUTPUT_ONE_LINE = "xmlOutputOneLine";

	private static final String PRE_VERIFY_SIGNATURE = "preVerifySignature";

	private static final String USE_TSL = "useTSL";

	private static final String OMIT_TSL_FOR_POLAND = "omitTSLforPoland";

	private static final String USE_OCSP_OVER_CRL = "useOCSPoverCRL";

	private static final String USE_EXTERNAL_PROVIDERS = "useExternalProviders";

	/**
	 * Getters match this spelling exactly, ignoring case.
	 */
	private static final String QUALIFIED_NONREPUDIATION = "qualifiedNonrepudation";

	private static final String TSA_BASIC_AUTH_USERNAME = "tsaBasicAuth_username";

	private static final String TSA_BASIC_AUTH_PASSWORD = "tsaBasicAuth_password";

	/** The settings under their full keys. */
	private static final Properties properties = new Properties();

	/** The settings under their names in lower case. */
	private static final Map<String, String> values = new HashMap<>();

	private SdkSettings() {
	}

	public static synchronized void set(String key, String value) {
		// E.g. key "sdk.UseTSL" gives name "usetsl". Two keys with the same last part overwrite
		// each other's value.
		String name = nameOf(key);
		if (value == null) {
			properties.remove(key);
			values.remove(name);
		} else {
			properties.setProperty(key, value);
			// Trimmed here, so " true " turns a flag on; the full-key copy keeps the raw text.
			values.put(name, value.trim());
		}
	}

	/**
	 * @return a copy of the settings
	 */
	public static synchronized Properties getProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	public static boolean isXmlOutputOneLine() {
		return getFlag(XML_OUTPUT_ONE_LINE);
	}

	public static boolean isPreVerifySignature() {
		return getFlag(PRE_VERIFY_SIGNATURE);
	}

	public static boolean isUseTSL() {
		return getFlag(USE_TSL);
	}

	public static boolean isOmitTSLforPoland() {
		return getFlag(OMIT_TSL_FOR_POLAND);
	}

	public static boolean isUseOCSPoverCRL() {
		return getFlag(USE_OCSP_OVER_CRL);
	}

	public static boolean isUseExternalProviders() {
		return getFlag(USE_EXTERNAL_PROVIDERS);
	}

	public static boolean isQualifiedNonrepudation() {
		return getFlag(QUALIFIED_NONREPUDIATION);
	}

	public static String getTsaBasicAuth_username() {
		return getValue(TSA_BASIC_AUTH_USERNAME);
	}

	public static String getTsaBasicAuth_password() {
		return getValue(TSA_BASIC_AUTH_PASSWORD);
	}

	/**
	 * Lowered with the root locale as in nameOf, so the default locale never changes which name
	 * matches.
	 */
	private static synchronized String getValue(String name) {
		return values.get(name.toLowerCase(Locale.ROOT));
	}

	private static boolean getFlag(String name) {
		// Anything other than "true" in any case, an unset name included, gives false.
		return Boolean.parseBoolean(getValue(name));
	}

	private static String nameOf(String key) {
		// A key without a dot is its own name, since lastIndexOf returns -1. A null key throws
		// NullPointerException.
		return key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}
}
