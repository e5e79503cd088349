package pl.com.galmelix.xml.archive;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Text given in several languages: the values are kept by their key (the language).
 */
public class Footer extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private HashMap<String, Object> name = new HashMap<String, Object>();

	public HashMap<String, Object> getName() {
		return name;
	}

	public void setName(HashMap<String, ?> values) {
		// The map is copied, so later changes to the argument are not seen.
		name = new HashMap<String, Object>(values);
	}

	public static Footer fromNode(Node node) throws XmlException {
		// Only a node without a local name is refused; the element name is not checked.
		if (node.getLocalName() == null) {
			throw new XmlException(names[1]);
		}
		Footer footer = new Footer();
		footer.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName != null && localName.equals(names[0])) {
				DictionaryEntry entry = DictionaryEntry.parse(children.item(i));
				// A repeated key keeps the last value; an entry without a key is stored under
				// null.
				footer.name.put(entry.getKey(), entry.getValue());
			}
		}
		return footer;
	}
}
