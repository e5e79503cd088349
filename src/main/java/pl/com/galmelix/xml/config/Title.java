package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Title element: a single text value.
 */
public class Title extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private String value = "";

	public String getValue() {
		return value;
	}

	/**
	 * Only the first child is read. If the element is empty or that child is an element, the value
	 * stays the empty string.
	 */
	public static Title parse(Node node, int index) throws XmlException {
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		Title title = new Title();
		title.setNode(node);
		title.setIndex(index);
		// Text split across several child nodes keeps only its first part.
		Node text = node.getChildNodes().item(0);
		if (text != null && text.getNodeValue() != null) {
			title.value = text.getNodeValue();
		}
		return title;
	}
}
