package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

/**
 * The second value of a key value block: the public exponent of an RSA key.
 */
public class Trailer extends SignatureElement {

	/**
	 * Default for an element built in code. fromNode replaces it with the local name it read, so
	 * the element is written back under that name.
	 */
	private String name = "Exponent";

	/** @return the local name the element is written under */
	public String getName() {
		return name;
	}

	public byte[] toBytes(String indent, String encoding) {
		return serialize(Environment.getTagPrefix() + name, indent, encoding);
	}

	public static Trailer fromNode(Node node) {
		Trailer element = new Trailer();
		element.setNode(node);
		element.name = node.getLocalName();
		element.setValue(node.getTextContent().trim());
		return element;
	}
}
