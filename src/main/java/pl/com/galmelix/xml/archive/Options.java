/*
 * Reads an options element into a map from each entry's key attribute to its text.
 * DictionaryEntry.parse is used for every child with the entry name.
 */
package pl.com.galmelix.xml.archive;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Options of a record: values kept by their key.
 */
public class Options extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private HashMap<String, String> values = new HashMap<String, String>();

	public HashMap<String, String> getValues() {
		return values;
	}

	public static Options parse(Node node) throws XmlException {
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[2]);
		}
		Options options = new Options();
		options.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName != null && localName.equals(names[1])) {
				DictionaryEntry entry = DictionaryEntry.parse(children.item(i));
				// A repeated key keeps the value of the later entry. An entry without the key
				// attribute is stored under the null key, which HashMap allows.
				options.values.put(entry.getKey(), entry.getValue());
			}
		}
		return options;
	}
}
