package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

/**
 * The first value of a key value block: the modulus of an RSA key.
 */
public class Leader extends SignatureElement {

	/**
	 * Default for an element built in code. fromNode replaces it with the node's local name, which
	 * it does not check.
	 */
	private String name = "Modulus";

	/** @return the local name the element is written under */
	public String getName() {
		return name;
	}

	public byte[] toBytes(String indent, String encoding) {
		return serialize(Environment.getTagPrefix() + name, indent, encoding);
	}

	public static Leader fromNode(Node node) {
		Leader element = new Leader();
		element.setNode(node);
		element.name = node.getLocalName();
		element.setValue(node.getTextContent().trim());
		return element;
	}
}
