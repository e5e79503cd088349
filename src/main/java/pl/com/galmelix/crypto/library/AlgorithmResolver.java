package pl.com.galmelix.crypto.library;

/**
 * Finds the serialization profile of a canonicalization algorithm URI.
 */
public final class AlgorithmResolver {

	private AlgorithmResolver() {
	}

	/**
	 * Takes a URI, a constant name or a C14N name; null when none matches.
	 */
	public static SerializationProfile resolve(String algorithm) {
		return SerializationProfile.fromString(algorithm);
	}
}
