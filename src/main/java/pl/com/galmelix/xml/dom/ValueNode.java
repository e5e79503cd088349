package pl.com.galmelix.xml.dom;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

/**
 * An element holding a text value and an optional Id; an element read from a document that has
 * child elements keeps them and writes them back as they were read.
 */
public abstract class ValueNode extends AbstractXmlNode {
	// names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	protected String value = null;
	protected String id = null;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	protected abstract String getElementName();

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		// The start tag is built in pieces: name, then the Id, then subclass attributes, then the
		// close.
		xmlWriter.writeIndentedText(prefix + getElementName());
		if (id != null) {
			xmlWriter.writeAttribute(names[0], id);
		}
		writeAttributes(xmlWriter);
		xmlWriter.writeEndTag(initialized);
		writeContent(xmlWriter, prefix, indent, encoding);
		xmlWriter.writeElement(prefix + getElementName());
		return xmlWriter.toByteArray();
	}

	// attributes beside the Id
	protected void writeAttributes(XmlWriter xmlWriter) {
	}

	// the text value, or the child elements read with the element
	protected void writeContent(XmlWriter xmlWriter, String prefix, String indent, String encoding) {
		// A set value wins over the read node, so setting a value replaces any child elements that
		// were read.
		if (value != null) {
			xmlWriter.writeEscaped(value);
		} else if (node != null) {
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				writeNode(xmlWriter, children.item(i));
			}
		}
	}

	/**
	 * Writes the qualified name and every attribute, including namespace declarations, as read.
	 * Only elements, text and CDATA are copied; comments and processing instructions are dropped.
	 */
	protected static void writeNode(XmlWriter xmlWriter, Node n) {
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			xmlWriter.writeIndentedText(n.getNodeName());
			NamedNodeMap attributes = n.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				xmlWriter.writeAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
			xmlWriter.writeEndTag(false);
			NodeList children = n.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				writeNode(xmlWriter, children.item(i));
			}
			xmlWriter.writeElement(n.getNodeName());
		} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			// CDATA is written as escaped text, not as a CDATA section.
			xmlWriter.writeEscaped(n.getNodeValue());
		}
	}

	/**
	 * Only element children count; text, whitespace and comments do not.
	 */
	protected static boolean hasChildElements(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for nodes without attributes, such as text, and when the attribute is missing.
	 * The lookup uses the qualified name.
	 */
	protected static String attribute(Node node, String name) {
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null || attributes.getNamedItem(name) == null) {
			return null;
		}
		return attributes.getNamedItem(name).getNodeValue();
	}

	// reads the node, its index, its Id and, when it has no child elements, its text
	protected static <T extends ValueNode> T read(T target, Node node, int index) {
		target.setNode(node);
		target.setIndex(index);
		target.setId(attribute(node, names[0]));
		// With child elements the value stays null, so writeContent copies the read node back out
		// instead.
		if (!hasChildElements(node)) {
			target.setValue(node.getTextContent());
		}
		return target;
	}
}
