// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.signature.xml.format.canonical.serializer.tags;

import org.apache.xml.security.c14n.Canonicalizer;

/**
 * Canonical XML 1.1 with comments.
 */
public class AdesCTagSerializer extends TagSerializer {

	public AdesCTagSerializer() {
		super(Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS);
	}
}
