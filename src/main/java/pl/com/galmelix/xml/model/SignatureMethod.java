/*
 * Reads the signature algorithm element of the signed info: parse creates an empty instance,
 * passes it to the inherited read along with the node, and returns what read gives back.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The signature algorithm of the signed info.
 */
public class SignatureMethod extends AlgorithmElement {

	public static final String TAG = "SignatureMethod";

	@Override
	protected String getTagName() {
		return TAG;
	}

	public static SignatureMethod parse(Node node) throws XmlException {
		SignatureMethod element = new SignatureMethod();
		return element.read(element, node);
	}
}
