package pl.com.galmelix.crypto.library;

/**
 * A canonicalization method; its values (the C14N constants inherited from
 * {@link CanonicalizationAlgorithm}) are the constants of {@link SerializationProfile}.
 */
public interface CanonicalizationMethod extends CanonicalizationAlgorithm {

	/**
	 * Both this and fromURI match URIs only; constant or C14N names need fromString.
	 */
	static SerializationProfile fromAlgorithm(String uri) {
		return SerializationProfile.fromURI(uri);
	}

	static SerializationProfile fromURI(String uri) {
		return SerializationProfile.fromURI(uri);
	}

	static SerializationProfile fromString(String value) {
		return SerializationProfile.fromString(value);
	}
}
