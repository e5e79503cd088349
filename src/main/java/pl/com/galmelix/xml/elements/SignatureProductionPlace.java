/*
 * Holds up to four text parts of a signing place and converts them to and from XML. serialize
 * writes a wrapping element and, inside it, one child per part that is set, always in the order
 * city, state or province, postal code, country. decode reads the children back by local name into
 * the same fields whatever their order, so a read place can be written again.
 */
package pl.com.galmelix.xml.elements;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The place where the signature was made: city, state or province, postal code and country.
 */
public class SignatureProductionPlace extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[5];

	/**
	 * Null means the part is absent; an empty string is still written, as an element with no text.
	 */
	private String city = null;
	private String stateOrProvince = null;
	private String postalCode = null;
	private String countryName = null;

	public void setCity(String city) {
		this.city = city;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince = stateOrProvince;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		writeText(xmlWriter, prefix + names[1], city);
		writeText(xmlWriter, prefix + names[2], stateOrProvince);
		writeText(xmlWriter, prefix + names[3], postalCode);
		writeText(xmlWriter, prefix + names[4], countryName);
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	/**
	 * Returning at once for null text keeps absent parts from leaving empty elements; the text is
	 * escaped so characters such as < and & stay valid XML.
	 */
	private void writeText(XmlWriter xmlWriter, String name, String text) {
		if (text == null) {
			return;
		}
		xmlWriter.writeStartTag(name, initialized);
		xmlWriter.writeEscaped(text);
		xmlWriter.writeElement(name);
	}

	/**
	 * Writes with an empty prefix, so none of the elements carry a namespace prefix.
	 */
	public byte[] encodeSignedProperties(String indent, String encoding) {
		return serialize("", indent, encoding);
	}

	public static SignatureProductionPlace decode(Node node) throws XmlException {
		SignatureProductionPlace place = new SignatureProductionPlace();
		place.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			// Text and comment children have no local name and are skipped.
			if (localName == null) {
				continue;
			}
			// getTextContent joins the text of all descendants, so any markup inside a part is
			// flattened to its text; a repeated part keeps the last value read.
			String text = children.item(i).getTextContent();
			if (localName.equals(names[1])) {
				place.setCity(text);
			} else if (localName.equals(names[2])) {
				place.setStateOrProvince(text);
			} else if (localName.equals(names[3])) {
				place.setPostalCode(text);
			} else if (localName.equals(names[4])) {
				place.setCountryName(text);
			}
		}
		return place;
	}
}
