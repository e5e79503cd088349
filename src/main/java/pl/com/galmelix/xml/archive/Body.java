/*
 * Turns a body element into a list of records and back into bytes. parse keeps each child element
 * with the record name, in document order, through Record.parse. toBytes wraps each record's own
 * serialized bytes between a start and an end tag of the body name.
 */
package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Body of an archive container: its records.
 */
public class Body extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private ArrayList<Record> records = new ArrayList<Record>();

	public ArrayList<Record> getRecords() {
		return records;
	}

	/**
	 * Nodes without a local name, such as text nodes, or with another name are rejected before any
	 * record is read.
	 */
	public static Body parse(Node node) throws Exception {
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[2]);
		}
		Body body = new Body();
		body.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName != null && localName.equals(names[1])) {
				body.records.add(Record.parse(children.item(i)));
			}
		}
		return body;
	}

	public byte[] toBytes(String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(names[0], true);
		for (Record record : records) {
			xmlWriter.writeRawBytes(record.serialize(indent, encoding));
		}
		xmlWriter.writeElement(names[0]);
		return xmlWriter.toByteArray();
	}
}
