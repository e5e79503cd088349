package pl.com.galmelix.crypto.library;

/**
 * The canonical forms a node can be serialized in. Each one stands for one of the W3C
 * canonicalization methods; the other canonicalization types of this package name the same
 * values.
 */
public enum SerializationProfile implements CanonicalizationMethod, Canonicalization, XmlCanonicalization {

	/**
	 * Go by the URI, not the constant name: each constant stands for the method its URI names.
	 */
	ASIC_S_TagSerializer("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
	ASIC_S_TST_TagSerializer("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"),
	ASIC_S_RAW_TagSerializer("http://www.w3.org/2001/10/xml-exc-c14n#"),
	ASIC_S_RAW_TST_TagSerializer("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"),
	ADES_B_TagSerializer("http://www.w3.org/2006/12/xml-c14n11"),
	ADES_C_TagSerializer("http://www.w3.org/2006/12/xml-c14n11#WithComments");

	private final String uri;

	private SerializationProfile(String uri) {
		this.uri = uri;
	}

	@Override
	public String getURI() {
		return uri;
	}

	@Override
	public String toString() {
		// Gives the URI, not the constant name, so valueOf needs name() rather than toString().
		return uri;
	}

	/**
	 * @return the profile of the algorithm URI, or null when the URI names no canonicalization
	 */
	public static SerializationProfile fromURI(String uri) {
		if (uri == null) {
			return null;
		}
		// Blanks around the URI are dropped; the match itself is exact and case-sensitive.
		String value = uri.trim();
		for (SerializationProfile profile : values()) {
			if (profile.uri.equals(value)) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Accepts an algorithm URI, a constant name of this enum or one of the C14N names.
	 */
	public static SerializationProfile fromString(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		// Tried in this order: exact URI, constant name ignoring case, then the C14N names.
		SerializationProfile profile = fromURI(text);
		if (profile != null) {
			return profile;
		}
		for (SerializationProfile candidate : values()) {
			if (candidate.name().equalsIgnoreCase(text)) {
				return candidate;
			}
		}
		// Both spellings of OMIT are taken for every C14N name; any other text gives null.
		switch (text.toUpperCase()) {
		case "C14N_OMMIT_COMMENTS":
		case "C14N_OMIT_COMMENTS":
			return CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS;
		case "C14N_WITH_COMMENTS":
			return CanonicalizationAlgorithm.C14N_WITH_COMMENTS;
		case "C14N_EXC_OMMIT_COMMENTS":
		case "C14N_EXC_OMIT_COMMENTS":
			return CanonicalizationAlgorithm.C14N_EXC_OMMIT_COMMENTS;
		case "C14N_EXC_WITH_COMMENTS":
			return CanonicalizationAlgorithm.C14N_EXC_WITH_COMMENTS;
		case "C14N11_OMMIT_COMMENTS":
		case "C14N11_OMIT_COMMENTS":
			return CanonicalizationAlgorithm.C14N11_OMMIT_COMMENTS;
		case "C14N11_WITH_COMMENTS":
			return CanonicalizationAlgorithm.C14N11_WITH_COMMENTS;
		default:
			return null;
		}
	}
}
