/*
 * Wraps an optional Identifier in one element. serialize writes the start tag, the identifier's
 * own bytes when one is set, and the end tag. parse walks the node's children and builds the
 * Identifier from the child whose local name equals names[1], passing the same index down.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The identifier of a commitment type.
 */
public class CommitmentTypeId extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private Identifier identifier = null;

	public Identifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Identifier identifier) {
		this.identifier = identifier;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		// With no identifier the element is still written, just empty.
		if (identifier != null) {
			xmlWriter.writeRawBytes(identifier.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static CommitmentTypeId parse(Node node, int index) throws XmlException {
		CommitmentTypeId id = new CommitmentTypeId();
		id.setNode(node);
		id.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			// Each match replaces the previous identifier, so with two matching children the
			// second wins; other children are ignored.
			if (localName != null && localName.equals(names[1])) {
				id.setIdentifier(Identifier.parse(children.item(i), index));
			}
		}
		return id;
	}
}
