/*
 * Reads a service element into its current information, parsed by ServiceDetail.parse, and its
 * history block, parsed by ServiceInfoBlock.parse, which may itself hold further ServiceDetail
 * items.
 */
package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Service of a provider: its current information and its history.
 */
public class ServiceRecord extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private ServiceDetail info;
	private ServiceInfoBlock info2;

	public ServiceDetail getInfo() {
		return info;
	}

	public ServiceInfoBlock getInfo2() {
		return info2;
	}

	/**
	 * The node's own name is not checked, only that it has one. Text and comment children are
	 * skipped. Absent children leave the fields null, and a repeated child overwrites the earlier
	 * one.
	 */
	public static ServiceRecord parse(Node node) throws XmlException {
		if (node.getLocalName() == null) {
			throw new XmlException(names[2]);
		}
		ServiceRecord record = new ServiceRecord();
		record.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(names[0])) {
				record.info = ServiceDetail.parse(child);
			} else if (localName.equals(names[1])) {
				record.info2 = ServiceInfoBlock.parse(child);
			}
		}
		return record;
	}
}
