package pl.com.galmelix.xml.certificate;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Attribute of a certificate written as XML.
 */
public class Attribute extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	// flow guard shared by the certificate readers and writers; the full path runs while it is unset
	private static AbstractXmlNode[] nodes;

	public static AbstractXmlNode[] getNodes() {
		return nodes;
	}

	/**
	 * Static, so the setting applies to every caller at once, not to one instance.
	 */
	public static void setNodes(AbstractXmlNode[] guard) {
		nodes = guard;
	}

	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A null value gives an empty element; otherwise the value is escaped, so characters such as <
	 * and & stay text.
	 */
	public byte[] sign(String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(names[0], false);
		if (value != null) {
			xmlWriter.writeEscaped(value);
		}
		xmlWriter.writeElement(names[0]);
		return xmlWriter.toByteArray();
	}

	/**
	 * Only a node with the expected local name is accepted; a node built without namespace support
	 * has a null local name and is rejected.
	 */
	public static Attribute fromXml(Node node) throws XmlException {
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		Attribute attribute = new Attribute();
		attribute.setNode(node);
		// getTextContent joins the text of all descendants into one value.
		attribute.setValue(node.getTextContent());
		return attribute;
	}
}
