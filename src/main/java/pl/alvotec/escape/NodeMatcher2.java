package pl.alvotec.escape;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.alvotec.error.FormatException;

/**
 * Checks DOM nodes against an expected element name.
 */
public interface NodeMatcher2 {

	/**
	 * @return whether the node is an element of that local name and namespace
	 */
	boolean matches(Node elementNode, String localName, String namespaceUri);

	/**
	 * @throws FormatException when the element does not have the name that the XML node expects
	 */
	void validate(XmlNode xmlNode, Element xmlElement) throws FormatException;
}
