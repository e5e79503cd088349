/*
 * Models the format of one signed data object: an optional reference URI written as attribute
 * names[1], plus optional description, object identifier and encoding children. serialize builds
 * the start tag in pieces so the attribute can be placed, then writes the children that are set in
 * a fixed order. parse does the reverse, reading the attribute into a URI and dispatching each
 * element child by local name to the matching parse method.
 */
package pl.com.galmelix.xml.dom;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The format of a signed data object: the reference it describes, its description, its
 * identifier and its encoding.
 */
public class DataObjectFormat extends AbstractXmlNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[5];

	private URI objectReference = null;
	private Description description = null;
	private ObjectIdentifier objectIdentifier = null;
	private Encoding encoding = null;

	public void setObjectReference(URI objectReference) {
		this.objectReference = objectReference;
	}

	public Description getDescription() {
		return description;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public void setObjectIdentifier(ObjectIdentifier objectIdentifier) {
		this.objectIdentifier = objectIdentifier;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	/**
	 * The XML character encoding is named xmlEncoding here because the field encoding holds the
	 * Encoding child element.
	 */
	public byte[] serialize(String prefix, String indent, String xmlEncoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, xmlEncoding);
		xmlWriter.writeIndentedText(prefix + names[0]);
		if (objectReference != null) {
			// toASCIIString percent-encodes non-ASCII characters, so a reference with non-ASCII
			// characters is written in escaped form.
			xmlWriter.writeAttribute(names[1], objectReference.toASCIIString());
		}
		xmlWriter.writeEndTag(initialized);
		// Children come out as description, identifier, encoding whatever order they were set or
		// parsed in; a child that is null is left out.
		if (description != null) {
			xmlWriter.writeRawBytes(description.serialize(prefix, indent + "", xmlEncoding));
		}
		if (objectIdentifier != null) {
			xmlWriter.writeRawBytes(objectIdentifier.serialize(prefix, indent + "", xmlEncoding));
		}
		if (encoding != null) {
			xmlWriter.writeRawBytes(encoding.serialize(prefix, indent + "", xmlEncoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static DataObjectFormat parse(Node node, int index) throws XmlException {
		DataObjectFormat format = new DataObjectFormat();
		format.setNode(node);
		format.setIndex(index);
		try {
			// A missing attribute leaves objectReference null, and serialize then writes no
			// attribute.
			String reference = ValueNode.attribute(node, names[1]);
			if (reference != null) {
				format.setObjectReference(new URI(reference));
			}
		} catch (URISyntaxException ex) {
			// An unparsable reference, for example one containing a space such as "a b", fails
			// here and reaches the caller as XmlException carrying the URISyntaxException as
			// cause.
			throw new XmlException(ex.getMessage(), ex);
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// Unknown children are ignored, and a name that repeats keeps the last value.
			if (localName.equals(names[2])) {
				format.setDescription(Description.parse(children.item(i), index));
			} else if (localName.equals(names[3])) {
				format.setObjectIdentifier(ObjectIdentifier.parse(children.item(i), index));
			} else if (localName.equals(names[4])) {
				format.setEncoding(Encoding.parse(children.item(i), index));
			}
		}
		return format;
	}
}
