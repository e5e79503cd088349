// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.signature.xml.format.canonical.serializer.tags;

import org.apache.xml.security.c14n.Canonicalizer;

/**
 * Exclusive Canonical XML 1.0 without comments.
 */
public class AsicSRawTagSerializer extends TagSerializer {

	public AsicSRawTagSerializer() {
		super(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
	}
}
