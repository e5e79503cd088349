// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.common.xml.security.core.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public final class DomUtils {

	private DomUtils() {
	}

	/**
	 * Goes along the siblings from <code>start</code> (itself included) and returns the element
	 * with the given local name and zero-based index among such elements.
	 * @return the element or null
	 */
	public static Element findChildElement(Node start, String localName, int index) {
		int count = index;
		for (Node sibling = start; sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() == Node.ELEMENT_NODE && localName != null
					&& localName.equals(sibling.getLocalName())) {
				if (count == 0) {
					return (Element) sibling;
				}
				count--;
			}
		}
		return null;
	}

	/**
	 * @return for a text node the text of all the text children of its parent; for an attribute
	 * or processing instruction its value; else null
	 */
	public static String getTextContent(Node node) {
		if (node == null) {
			return null;
		}
		switch (node.getNodeType()) {
			case Node.TEXT_NODE:
				StringBuilder text = new StringBuilder();
				Node parent = node.getParentNode();
				Node sibling = parent == null ? node : parent.getFirstChild();
				for (; sibling != null; sibling = sibling.getNextSibling()) {
					if (sibling.getNodeType() == Node.TEXT_NODE) {
						text.append(sibling.getNodeValue());
					}
				}
				return text.toString();
			case Node.ATTRIBUTE_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
				return node.getNodeValue();
			default:
				return null;
		}
	}
}
