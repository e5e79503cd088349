package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The canonicalization algorithm of the signed info or of a time stamp.
 */
public class CanonicalizationMethod extends AlgorithmElement {

	public static final String TAG = "CanonicalizationMethod";

	@Override
	protected String getTagName() {
		return TAG;
	}

	public static CanonicalizationMethod parse(Node node) throws XmlException {
		CanonicalizationMethod element = new CanonicalizationMethod();
		// read is an instance method, so an empty element is built first and filled as its own
		// target.
		return element.read(element, node);
	}
}
