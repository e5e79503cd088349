/*
 * Declares the six C14N constants as aliases of SerializationProfile values, so code written
 * against these names gets the same enum instances. The static lookups hand the URI to
 * SerializationProfile.fromURI, which returns null for a null or unknown URI.
 */
package pl.com.galmelix.crypto.library;

/**
 * A canonicalization method; its values are the constants of {@link SerializationProfile}.
 */
public interface CanonicalizationAlgorithm {

	SerializationProfile C14N_OMMIT_COMMENTS = SerializationProfile.ASIC_S_TagSerializer;
	SerializationProfile C14N_WITH_COMMENTS = SerializationProfile.ASIC_S_TST_TagSerializer;
	SerializationProfile C14N_EXC_OMMIT_COMMENTS = SerializationProfile.ASIC_S_RAW_TagSerializer;
	SerializationProfile C14N_EXC_WITH_COMMENTS = SerializationProfile.ASIC_S_RAW_TST_TagSerializer;
	SerializationProfile C14N11_OMMIT_COMMENTS = SerializationProfile.ADES_B_TagSerializer;
	SerializationProfile C14N11_WITH_COMMENTS = SerializationProfile.ADES_C_TagSerializer;

	/**
	 * @return the W3C URI of the method
	 */
	String getURI();

	/**
	 * fromAlgorithm and fromURI behave the same; both trim the URI before matching it.
	 */
	static SerializationProfile fromAlgorithm(String uri) {
		return SerializationProfile.fromURI(uri);
	}

	static SerializationProfile fromURI(String uri) {
		return SerializationProfile.fromURI(uri);
	}
}
