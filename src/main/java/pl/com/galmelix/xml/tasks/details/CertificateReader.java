/*
 * Reads a certificate element from a DOM node into the inherited certificate fields, and writes it
 * back through the inherited three-argument encodeXML under names[0]. decode copies the optional
 * type attribute, then hands each child element to the decode of the value type its local name
 * selects.
 */
package pl.com.galmelix.xml.tasks.details;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.tasks.AbstractCertificateType;
import pl.com.galmelix.xml.tasks.Base64Binary;
import pl.com.galmelix.xml.tasks.DataObject;
import pl.com.galmelix.xml.tasks.Issuer;
import pl.com.galmelix.xml.tasks.Serial;
import pl.com.galmelix.xml.tasks.Subject;
import pl.com.galmelix.xml.tasks.ValidFrom;
import pl.com.galmelix.xml.tasks.ValidTo;

/**
 * Certificate of the time stamp over the signed data, in a signing or verification result.
 */
public class CertificateReader extends AbstractCertificateType {

	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[9];

	public byte[] encodeXML(String prefix, String uri) {
		return encodeXML(names[0], prefix, uri);
	}

	/**
	 * Delegates to decode with no extra work.
	 */
	public static CertificateReader read(Node node) throws XmlException {
		return decode(node);
	}

	public static CertificateReader decode(Node node) throws XmlException {
		CertificateReader certificate = new CertificateReader();
		certificate.setNode(node);
		String sessionKey = DataObject.getSessionKey();
		NamedNodeMap attributes = node.getAttributes();
		Node type = attributes.getNamedItem(names[1]);
		// When the attribute is absent, setCertificateType is not called, leaving the type as the
		// superclass holds it.
		if (type != null) {
			certificate.setCertificateType(type.getNodeValue());
		}
		NodeList children = node.getChildNodes();
		// child elements are only read when no session key is set
		for (int i = 0; sessionKey == null && i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			// Text and comment nodes have no local name and are skipped.
			if (localName == null) {
				continue;
			}
			// Matching ignores namespace and prefix; a repeated child overwrites the earlier one,
			// and unknown names are ignored.
			if (localName.equals(names[2])) {
				certificate.setSubject(Subject.decode(children.item(i)));
			} else if (localName.equals(names[3])) {
				certificate.setIssuer(Issuer.decode(children.item(i)));
			} else if (localName.equals(names[4])) {
				certificate.setSerial(Serial.decode(children.item(i)));
			} else if (localName.equals(names[5])) {
				certificate.setValidFrom(ValidFrom.decode(children.item(i)));
			} else if (localName.equals(names[6])) {
				certificate.setValidTo(ValidTo.decode(children.item(i)));
			} else if (localName.equals(names[7])) {
				certificate.setBase64Binary(Base64Binary.decode(children.item(i)));
			}
		}
		// Only a node without any child nodes fails; whitespace or unknown children pass,
		// returning empty fields.
		if (children.getLength() == 0) {
			throw new XmlException(names[8]);
		}
		return certificate;
	}
}
