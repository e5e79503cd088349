/*
 * Groups base64 certificate entries under one element with an optional Id attribute. serialize
 * writes the start tag in pieces so the Id can be added, appends each Base64Value's own bytes in
 * list order and closes the element; sign returns exactly those bytes. parse reads the Id from
 * attribute names[1] and turns every element child into a Base64Value.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The encapsulated certificates of a signature, told apart by their Id.
 */
public class CertificateValues extends AbstractXmlNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private String id = null;
	private ArrayList<Base64Value> certificates = new ArrayList<Base64Value>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	// the value that tells these certificate values apart: their Id
	public String getValue() {
		// Returns the Id, not certificate content, so it is null when no Id attribute was read or
		// set.
		return id;
	}

	public ArrayList<Base64Value> getCertificates() {
		return certificates;
	}

	public void setCertificates(ArrayList<Base64Value> certificates) {
		this.certificates = certificates;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		// writeAttribute has to fall between writeIndentedText and writeEndTag; the start tag
		// stays open until writeEndTag closes it.
		xmlWriter.writeIndentedText(prefix + names[0]);
		if (id != null) {
			xmlWriter.writeAttribute(names[1], id);
		}
		xmlWriter.writeEndTag(initialized);
		for (int i = 0; i < certificates.size(); i++) {
			xmlWriter.writeRawBytes(certificates.get(i).serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public byte[] sign(String prefix, String indent, String encoding) {
		return serialize(prefix, indent, encoding);
	}

	public static CertificateValues parse(Node node, int index) throws XmlException {
		CertificateValues certificateValues = new CertificateValues();
		certificateValues.setNode(node);
		certificateValues.setIndex(index);
		NamedNodeMap attributes = node.getAttributes();
		// getAttributes is null for nodes that are not elements, so both it and the missing
		// attribute are checked before getNodeValue.
		if (attributes != null && attributes.getNamedItem(names[1]) != null) {
			certificateValues.setId(attributes.getNamedItem(names[1]).getNodeValue());
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Text and comment children have a null local name and are skipped; a node with no
			// element children gives an empty list.
			if (children.item(i).getLocalName() != null) {
				// Each entry gets the parent's index, not its own position among the children.
				certificateValues.certificates.add(Base64Value.parse(children.item(i), index));
			}
		}
		return certificateValues;
	}
}
