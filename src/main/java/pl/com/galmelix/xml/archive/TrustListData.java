package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Scheme information of a trusted list: its operator, names, sequence, issue and next update
 * times, and the pointers to the other lists.
 */
public class TrustListData extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[10];

	private Header header;
	private String title = "";
	private ArrayList<String> primary = new ArrayList<String>();
	private ArrayList<String> secondary = new ArrayList<String>();
	private Footer footer;
	private String current = "";
	private ArrayList<ProviderEntry> items = new ArrayList<ProviderEntry>();
	private Footer schemeInfo;

	public Header getHeader() {
		return header;
	}

	/**
	 * @return issue time of the list
	 */
	public String getTitle() {
		return title;
	}

	public ArrayList<String> getPrimary() {
		return primary;
	}

	/**
	 * @return next update times of the list
	 */
	public ArrayList<String> getSecondary() {
		return secondary;
	}

	public Footer getFooter() {
		return footer;
	}

	public String getCurrent() {
		return current;
	}

	/**
	 * @return pointers to the other lists
	 */
	public ArrayList<ProviderEntry> getItems() {
		return items;
	}

	/**
	 * @return locations of the other lists, by key
	 */
	public Footer getSchemeInfo() {
		return schemeInfo;
	}

	public static TrustListData parse(Node node) throws Exception {
		// Only a node without a local name is refused; the element name is not checked.
		if (node.getLocalName() == null) {
			throw new XmlException(names[9]);
		}
		TrustListData data = new TrustListData();
		data.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			if (localName == null) {
				continue;
			}
			// Missing blocks stay null and missing texts stay empty; a repeated child replaces the
			// value read before it.
			if (localName.equals(names[0])) {
				data.header = Header.fromNode(child);
			} else if (localName.equals(names[1])) {
				data.title = child.getTextContent().trim();
			} else if (localName.equals(names[2])) {
				// The parsed list replaces the empty default; a repeated element replaces it again
				// rather than adding to it.
				data.primary = ValueList.parse(child).getValues();
			} else if (localName.equals(names[3])) {
				data.secondary = ValueList.parse(child).getValues();
			} else if (localName.equals(names[4])) {
				data.footer = Footer.fromNode(child);
			} else if (localName.equals(names[5])) {
				data.current = child.getTextContent().trim();
			} else if (localName.equals(names[6])) {
				// The node is set here by hand, and the index values are copied into the Footer,
				// so it does not share the map with the Index.
				data.schemeInfo = new Footer();
				data.schemeInfo.setNode(child);
				data.schemeInfo.setName(Index.fromNode(child).getIndex2());
			} else if (localName.equals(names[7])) {
				// Pointers stand inside a grouping element; only pointer children are read, in
				// document order, and each one is appended.
				NodeList pointers = child.getChildNodes();
				for (int j = 0; j < pointers.getLength(); j++) {
					Node pointer = pointers.item(j);
					if (pointer.getLocalName() != null && pointer.getLocalName().equals(names[8])) {
						data.items.add(ProviderEntry.parse(pointer));
					}
				}
			}
		}
		return data;
	}
}
