package pl.com.galmelix.xml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * A block of the unsigned signature properties told apart from its siblings by an attribute.
 */
public class Filter extends ValueNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private Attr attribute = null;

	public Attr getAttribute() {
		return attribute;
	}

	public void setAttribute(Attr attribute) {
		this.attribute = attribute;
	}

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * The attribute is looked up after the value is read. A node with no attribute map, or without
	 * that attribute, leaves it null.
	 */
	public static Filter parse(Node node, int index) throws XmlException {
		Filter filter = read(new Filter(), node, index);
		if (node.getAttributes() != null) {
			filter.setAttribute((Attr) node.getAttributes().getNamedItem(names[1]));
		}
		return filter;
	}
}
