/*
 * Reads a provider element into two fields, picked by each child's local name: its information
 * block, through Header.fromNode, and its service block, through ServiceInfoBlock.parse.
 */
package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Trust service provider: its information and the list of its services.
 */
public class ProviderRecord extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private Header info;
	private ServiceInfoBlock services;

	public Header getInfo() {
		return info;
	}

	public ServiceInfoBlock getServices() {
		return services;
	}

	/**
	 * Only nodes lacking a local name are rejected; the node's own name is not checked. A child
	 * missing from the XML leaves its field null, and a repeated one replaces the earlier result.
	 */
	public static ProviderRecord parse(Node node) throws XmlException {
		if (node.getLocalName() == null) {
			throw new XmlException(names[2]);
		}
		ProviderRecord record = new ProviderRecord();
		record.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(names[0])) {
				record.info = Header.fromNode(child);
			} else if (localName.equals(names[1])) {
				record.services = ServiceInfoBlock.parse(child);
			}
		}
		return record;
	}
}
