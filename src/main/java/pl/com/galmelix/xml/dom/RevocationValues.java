/*
 * Reads and writes the revocation-data element: an optional Id attribute, an optional list of
 * Base64 CRL values inside the names[1] wrapper, and an optional OCSP block. Parsing fills the CRL
 * list and the OCSP field from the element's children. serialize writes them back in the fixed
 * order CRLs then OCSP, whatever their order in the input.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The revocation data of a signature: the encapsulated CRLs and the OCSP answers. It is the
 * revocation part that the validation data of a time stamp ({@code XmlSignature}) holds as its
 * encapsulated values.
 */
public class RevocationValues extends OcspValues {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private String id = null;
	private ArrayList<Base64Value> crlValues = new ArrayList<Base64Value>();
	private OcspValues ocspValues = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCrlValues(ArrayList<Base64Value> crlValues) {
		this.crlValues = crlValues;
	}

	public void setOcspValues(OcspValues ocspValues) {
		this.ocspValues = ocspValues;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		// The start tag is opened in parts rather than with writeStartTag so the optional Id
		// attribute can be written inside it before writeEndTag closes it.
		xmlWriter.writeIndentedText(prefix + names[0]);
		if (id != null) {
			xmlWriter.writeAttribute(names[2], id);
		}
		xmlWriter.writeEndTag(initialized);
		// An empty CRL list writes no wrapper at all, so an element parsed without a CRL wrapper
		// comes back out without one.
		if (crlValues.size() > 0) {
			xmlWriter.writeStartTag(prefix + names[1], initialized);
			for (int i = 0; i < crlValues.size(); i++) {
				xmlWriter.writeRawBytes(crlValues.get(i).serialize(prefix, indent + "", encoding));
			}
			xmlWriter.writeElement(prefix + names[1]);
		}
		if (ocspValues != null) {
			xmlWriter.writeRawBytes(ocspValues.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static RevocationValues parse(Node node, int index) throws XmlException {
		RevocationValues revocationValues = new RevocationValues();
		revocationValues.setNode(node);
		revocationValues.setIndex(index);
		NamedNodeMap attributes = node.getAttributes();
		// getAttributes returns null for nodes that are not elements, hence the check before the
		// Id is looked up.
		if (attributes != null && attributes.getNamedItem(names[2]) != null) {
			revocationValues.setId(attributes.getNamedItem(names[2]).getNodeValue());
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// CRL values sit one level down, inside the wrapper, so that wrapper's own children
			// are read in turn, skipping nodes without a local name as OcspValues does.
			if (localName.equals(names[1])) {
				NodeList values = children.item(i).getChildNodes();
				for (int j = 0; j < values.getLength(); j++) {
					if (values.item(j).getLocalName() != null) {
						revocationValues.crlValues.add(Base64Value.parse(values.item(j), index));
					}
				}
			} else {
				// Any other element child is read as the OCSP block; if several appear, each
				// replaces the one before, so only the last survives.
				revocationValues.setOcspValues(OcspValues.parse(children.item(i), index));
			}
		}
		return revocationValues;
	}
}
