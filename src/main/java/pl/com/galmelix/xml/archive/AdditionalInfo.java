package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.trust.ValueElement;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Additional information on a pointed list: two of its values (the list type and the territory).
 */
public class AdditionalInfo extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private ValueElement code;
	private ValueElement name2;

	public ValueElement getCode() {
		return code;
	}

	public ValueElement getName2() {
		return name2;
	}

	public static AdditionalInfo parse(Node node) throws XmlException {
		// Only a node without a local name is refused; the element name itself is not checked.
		if (node.getLocalName() == null) {
			throw new XmlException(names[2]);
		}
		AdditionalInfo info = new AdditionalInfo();
		info.setNode(node);
		NodeList children = node.getChildNodes();
		// Children without a local name, such as text and comments, are skipped; a repeated
		// element replaces the earlier value.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(names[0])) {
				// The text is trimmed, and the element node is kept with the value.
				info.code = new ValueElement(child.getTextContent().trim());
				info.code.setNode(child);
			} else if (localName.equals(names[1])) {
				info.name2 = new ValueElement(child.getTextContent().trim());
				info.name2.setNode(child);
			}
		}
		return info;
	}
}
