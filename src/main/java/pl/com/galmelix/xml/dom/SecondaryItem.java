package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * An entry of a secondary item list: a claimed role of the signer.
 */
public class SecondaryItem extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	public SecondaryItem() {
	}

	/**
	 * Builds an item that already holds the given role text, ready to be serialized.
	 */
	public SecondaryItem(String value) {
		setValue(value);
	}

	@Override
	protected String getElementName() {
		return names[0];
	}

	public static SecondaryItem parse(Node node, int index) throws XmlException {
		return read(new SecondaryItem(), node, index);
	}

	/**
	 * Identical to parse.
	 */
	public static SecondaryItem fromNode(Node node, int index) throws XmlException {
		return parse(node, index);
	}
}
