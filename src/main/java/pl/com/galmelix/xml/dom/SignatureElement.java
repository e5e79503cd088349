/*
 * Holds the qualifying properties of a signature and moves them between DOM and bytes. fromNode
 * reads the target and Id attributes and works out a format version from the element's namespace.
 * It then parses the signed and unsigned property children, passing that version to them as their
 * index. serialize writes the target and Id attributes, then the signed and unsigned parts in that
 * order. getQualifyingProperties may swap the stored signed properties for a
 * QualifyingPropertiesElement that takes over their state, so later reads see the wrapped object.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlProcessingException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.SignatureObject;

/**
 * The XAdES qualifying properties of a signature: the signature they qualify (the target), the
 * signed properties and the unsigned properties.
 */
public class SignatureElement extends AbstractXmlNode {
	// element, attribute and namespace names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[7];

	private String id = null;
	private String target = null;
	/**
	 * Held apart from the prefix parameter of serialize, which writes with the prefix it is given
	 * rather than with this field.
	 */
	private String prefix = null;
	/**
	 * Stays 0 when the element had no namespace or one that matched neither known namespace.
	 */
	private int xadesVersion = 0;
	private SignedProperties signedProperties = null;
	private UnsignedSignature unsignedProperties = null;
	private SignatureObject object = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	// the prefix the element was read with (with its separator), or the one set
	public String getPrefix() {
		// A prefix that was set wins. Without one, the DOM prefix is used with a colon added, so a
		// node prefix xades gives "xades:". With neither, the result is the empty string, which
		// leaves names unprefixed.
		if (prefix == null && node != null && node.getPrefix() != null) {
			return node.getPrefix() + ":";
		}
		return prefix != null ? prefix : "";
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getXadesVersion() {
		return xadesVersion;
	}

	public void setXadesVersion(int xadesVersion) {
		this.xadesVersion = xadesVersion;
	}

	// the object of the signature that holds these properties
	public SignatureObject getObject() {
		return object;
	}

	public void setObject(SignatureObject object) {
		this.object = object;
	}

	public SignedProperties getSignedProperties() {
		return signedProperties;
	}

	public void setSignedProperties(SignedProperties signedProperties) {
		this.signedProperties = signedProperties;
	}

	public QualifyingPropertiesElement getQualifyingProperties() {
		// Signed properties that are not already a QualifyingPropertiesElement are wrapped once
		// and the wrapper is stored back, so the next call returns that same object; a null field
		// stays null and the cast then yields null.
		if (signedProperties != null && !(signedProperties instanceof QualifyingPropertiesElement)) {
			signedProperties = new QualifyingPropertiesElement(signedProperties);
		}
		return (QualifyingPropertiesElement) signedProperties;
	}

	public void setQualifyingProperties(QualifyingPropertiesElement qualifyingProperties) {
		this.signedProperties = qualifyingProperties;
	}

	public UnsignedSignature getUnsignedProperties() {
		return unsignedProperties;
	}

	public void setUnsignedProperties(UnsignedSignature unsignedProperties) {
		this.unsignedProperties = unsignedProperties;
	}

	public UnsignedSignature getUnsignedSignature() {
		return getUnsignedProperties();
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeIndentedText(prefix + names[0]);
		// The target attribute goes before the Id, and each is left out when null.
		if (target != null) {
			xmlWriter.writeAttribute(names[1], target);
		}
		if (id != null) {
			xmlWriter.writeAttribute(names[2], id);
		}
		xmlWriter.writeEndTag(initialized);
		if (signedProperties != null) {
			xmlWriter.writeRawBytes(signedProperties.serialize(prefix, indent + "", encoding));
		}
		if (unsignedProperties != null) {
			xmlWriter.writeRawBytes(unsignedProperties.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	// the version of the XAdES format, told by the namespace of the element
	private static int versionOf(Node node) {
		String namespace = node.getNamespaceURI();
		if (namespace == null) {
			return 0;
		}
		// A namespace equal to names[5] gives 1, one equal to names[6] gives 2, and any other
		// namespace gives 0.
		if (namespace.equals(names[5])) {
			return 1;
		}
		if (namespace.equals(names[6])) {
			return 2;
		}
		return 0;
	}

	public static SignatureElement fromNode(Node node) throws XmlProcessingException {
		SignatureElement element = new SignatureElement();
		element.setNode(node);
		// The version must be set before the children are parsed, because it is handed to them as
		// their index.
		element.setXadesVersion(versionOf(node));
		element.setTarget(ValueNode.attribute(node, names[1]));
		element.setId(ValueNode.attribute(node, names[2]));
		NodeList children = node.getChildNodes();
		try {
			for (int i = 0; i < children.getLength(); i++) {
				String localName = children.item(i).getLocalName();
				if (localName == null) {
					continue;
				}
				if (localName.equals(names[3])) {
					// Signed properties are always read as a QualifyingPropertiesElement, so
					// getQualifyingProperties needs no wrapping for a parsed element. A repeated
					// child replaces the earlier one.
					element.setSignedProperties(QualifyingPropertiesElement.parse(children.item(i), element.xadesVersion));
				} else if (localName.equals(names[4])) {
					element.setUnsignedProperties(UnsignedSignature.fromNode(children.item(i), element.xadesVersion));
				}
			}
		} catch (XmlException ex) {
			// Parse failures of the children come out as XmlProcessingException, keeping the
			// original message and cause.
			throw new XmlProcessingException(ex.getMessage(), ex);
		}
		return element;
	}
}
