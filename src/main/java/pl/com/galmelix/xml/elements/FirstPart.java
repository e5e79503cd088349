package pl.com.galmelix.xml.elements;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.dom.ValueNode;

/**
 * The first part of a pair element.
 */
public class FirstPart extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Writes the element with no prefix.
	 */
	public byte[] serialize(String indent, String encoding) {
		return serialize("", indent, encoding);
	}

	/**
	 * The index is always -1 for parts read here.
	 */
	public static FirstPart parse(Node node) throws XmlException {
		return read(new FirstPart(), node, -1);
	}
}
