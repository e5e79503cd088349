package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

/**
 * The closing value element of a key info record, written back under the name it was read with.
 */
public class Footer extends SignatureElement {

	private String name = null;

	/** @return the local name the element is written under */
	public String getName() {
		return name;
	}

	public byte[] toBytes(String indent, String encoding) {
		return serialize(Environment.getTagPrefix() + name, indent, encoding);
	}

	public static Footer fromNode(Node node) {
		Footer element = new Footer();
		element.setNode(node);
		// The name comes from the node, so the element is written back as it was read. fromNode
		// checks no name.
		element.name = node.getLocalName();
		element.setValue(node.getTextContent().trim());
		return element;
	}
}
