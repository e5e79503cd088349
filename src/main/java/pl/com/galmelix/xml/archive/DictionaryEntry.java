package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Entry of a dictionary: a key attribute and a text value.
 */
public class DictionaryEntry extends AbstractXmlNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private String key;
	private String value = "";

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public static DictionaryEntry parse(Node node) throws XmlException {
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[2]);
		}
		DictionaryEntry entry = new DictionaryEntry();
		entry.setNode(node);
		// The key stays null when the attribute is missing.
		Node key = node.getAttributes().getNamedItem(names[1]);
		if (key != null) {
			entry.key = key.getNodeValue();
		}
		// Only the first child is read: its text when it is a text node; an element child or no
		// child keeps the empty value.
		Node text = node.getChildNodes().item(0);
		if (text != null && text.getNodeValue() != null) {
			entry.value = text.getNodeValue();
		}
		return entry;
	}
}
