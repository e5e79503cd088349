/*
 * Reads and writes the signed properties element: an Id attribute plus a signed signature part and
 * a signed data object part. The static read fills whatever instance it is given, so subclasses
 * such as QualifyingPropertiesElement reuse the same parsing and get their own type back.
 * serialize writes the Id, then the signature part, then the data object part, skipping any part
 * that is null.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The signed properties of a XAdES signature: the signed signature properties and the signed data
 * object properties, under an Id that the signature references.
 */
public class SignedProperties extends AbstractXmlNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[4];

	/**
	 * Protected so subclasses can read and copy these fields directly, as the
	 * QualifyingPropertiesElement copy constructor does.
	 */
	protected String id = null;
	/**
	 * Typed as AdditionalProperties so other kinds can be stored through subclasses, while the
	 * setter here accepts only SignedSignatureProperties.
	 */
	protected AdditionalProperties signedSignatureProperties = null;
	protected SignedPropertiesElement signedDataObjectProperties = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AdditionalProperties getSignedSignatureProperties() {
		return signedSignatureProperties;
	}

	public void setSignedSignatureProperties(SignedSignatureProperties signedSignatureProperties) {
		this.signedSignatureProperties = signedSignatureProperties;
	}

	public void setSignedDataObjectProperties(SignedDataObjectProperties signedDataObjectProperties) {
		this.signedDataObjectProperties = signedDataObjectProperties;
	}

	// the signer role of the signed signature properties, if any
	public SignerRole getSignerRole() {
		// Only a SignedSignatureProperties carries a signer role; any other kind of signed
		// signature part, or none, gives null.
		if (signedSignatureProperties instanceof SignedSignatureProperties) {
			return ((SignedSignatureProperties) signedSignatureProperties).getSignerRole();
		}
		return null;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeIndentedText(prefix + names[0]);
		if (id != null) {
			xmlWriter.writeAttribute(names[1], id);
		}
		xmlWriter.writeEndTag(initialized);
		if (signedSignatureProperties != null) {
			xmlWriter.writeRawBytes(signedSignatureProperties.serialize(prefix, indent + "", encoding));
		}
		if (signedDataObjectProperties != null) {
			xmlWriter.writeRawBytes(signedDataObjectProperties.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	/**
	 * Generic, so a subclass passes a fresh instance of its own type and gets it back filled
	 * without a cast.
	 */
	protected static <T extends SignedProperties> T read(T target, Node node, int index) throws XmlException {
		target.setNode(node);
		target.setIndex(index);
		target.setId(ValueNode.attribute(node, names[1]));
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// A repeated child replaces the earlier one and unknown children are skipped; the
			// index is handed down unchanged.
			if (localName.equals(names[2])) {
				target.setSignedSignatureProperties(SignedSignatureProperties.parse(children.item(i), index));
			} else if (localName.equals(names[3])) {
				target.setSignedDataObjectProperties(SignedDataObjectProperties.parse(children.item(i), index));
			}
		}
		return target;
	}

	public static SignedProperties parse(Node node, int index) throws XmlException {
		return read(new SignedProperties(), node, index);
	}
}
