/*
 * Reads the digest algorithm element of a reference: parse creates an empty instance, passes it to
 * the inherited read along with the node, and returns what read gives back.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The digest algorithm of a reference.
 */
public class DigestMethod extends AlgorithmElement {

	public static final String TAG = "DigestMethod";

	@Override
	protected String getTagName() {
		return TAG;
	}

	public static DigestMethod parse(Node node) throws XmlException {
		DigestMethod element = new DigestMethod();
		return element.read(element, node);
	}
}
