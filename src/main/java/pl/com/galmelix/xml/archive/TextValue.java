package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Element holding a single text.
 */
public class TextValue extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private String text = "";

	public String getText() {
		return text;
	}

	public static TextValue parse(Node node) throws XmlException {
		// The node must carry the element name, else an XmlException is thrown.
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		TextValue value = new TextValue();
		value.setNode(node);
		// The text is trimmed, so whitespace around the value is lost.
		value.text = node.getTextContent().trim();
		return value;
	}
}
