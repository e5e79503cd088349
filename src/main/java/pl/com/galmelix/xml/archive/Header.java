package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Information block of a list or of a provider: a name and three texts given in several languages.
 */
public class Header extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[5];

	private String name = "";
	private Footer primary;
	private Footer secondary;
	private Footer tertiary;

	public String getName() {
		return name;
	}

	public Footer getPrimary() {
		return primary;
	}

	public Footer getSecondary() {
		return secondary;
	}

	public Footer getTertiary() {
		return tertiary;
	}

	public static Header fromNode(Node node) throws XmlException {
		if (node.getLocalName() == null) {
			throw new XmlException(names[4]);
		}
		// A missing name stays empty, while a missing text stays null; a repeated child replaces
		// the earlier one.
		Header header = new Header();
		header.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			// Text and comment children have no local name and are skipped.
			if (localName == null) {
				continue;
			}
			if (localName.equals(names[0])) {
				header.name = child.getTextContent().trim();
			} else if (localName.equals(names[1])) {
				header.primary = Footer.fromNode(child);
			} else if (localName.equals(names[2])) {
				header.secondary = Footer.fromNode(child);
			} else if (localName.equals(names[3])) {
				header.tertiary = Footer.fromNode(child);
			}
		}
		return header;
	}
}
