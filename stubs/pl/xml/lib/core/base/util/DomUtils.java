// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public final class DomUtils {

	private DomUtils() {
	}

	/**
	 * @return whether <code>node</code> is <code>ancestor</code> itself or lies in its subtree
	 * (an attribute counts as lying under its owner element)
	 */
	public static boolean isAncestor(Node ancestor, Node node) {
		Node current = node;
		while (current != null) {
			if (current == ancestor) {
				return true;
			}
			if (current.getNodeType() == Node.ATTRIBUTE_NODE) {
				current = ((Attr) current).getOwnerElement();
			} else {
				current = current.getParentNode();
			}
		}
		return false;
	}

	/**
	 * Goes along the siblings from <code>start</code> (itself included) and returns the element
	 * of that namespace and local name with the given zero-based index among such elements.
	 * @return the element or null
	 */
	public static Element findElement(Node start, String namespaceURI, String localName, int index) {
		int count = index;
		for (Node sibling = start; sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String uri = sibling.getNamespaceURI();
			boolean sameNamespace = namespaceURI == null ? uri == null : namespaceURI.equals(uri);
			if (sameNamespace && localName != null && localName.equals(sibling.getLocalName())) {
				if (count == 0) {
					return (Element) sibling;
				}
				count--;
			}
		}
		return null;
	}
}
