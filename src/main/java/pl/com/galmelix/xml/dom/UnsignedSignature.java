package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The unsigned properties of a XAdES signature: the unsigned signature properties under an Id.
 */
public class UnsignedSignature extends AbstractXmlNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	protected String id = null;
	private XmlTemplate properties = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public XmlTemplate getProperties() {
		return properties;
	}

	public void setProperties(XmlTemplate properties) {
		this.properties = properties;
	}

	/**
	 * Overridable so writeStart and the closing tag use a subclass's name.
	 */
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Opens the tag with an optional Id; the caller must close it with writeElement under the same
	 * name.
	 */
	protected void writeStart(XmlWriter xmlWriter, String prefix) {
		xmlWriter.writeIndentedText(prefix + getElementName());
		if (id != null) {
			xmlWriter.writeAttribute(names[1], id);
		}
		xmlWriter.writeEndTag(initialized);
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		writeStart(xmlWriter, prefix);
		if (properties != null) {
			xmlWriter.writeRawBytes(properties.render(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + getElementName());
		return xmlWriter.toByteArray();
	}

	// the version of the XAdES format decides how the time stamps are read
	public static UnsignedSignature fromNode(Node node, int version) throws XmlException {
		UnsignedSignature unsigned = new UnsignedSignature();
		unsigned.setNode(node);
		// The version is stored where the other parsers keep their index.
		unsigned.setIndex(version);
		unsigned.setId(ValueNode.attribute(node, names[1]));
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			// Only the properties child is read, and the last one wins; other children are
			// ignored.
			if (localName != null && localName.equals(XmlTemplate.ROOT_NAME)) {
				unsigned.setProperties(XmlTemplate.parse(children.item(i), version));
			}
		}
		return unsigned;
	}
}
