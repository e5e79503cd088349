/*
 * Builds a certificate entry from a DOM node: attributes set its type and slot, and child elements
 * whose local names match entries of names become subject, issuer, serial, key usage, validity
 * dates, Base64 data and module serial number.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

/** A certificate of a certificate list: subject, issuer, serial and the optional parts of AbstractCertificateType. */
public class Certificate extends AbstractCertificateType {

	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[11];

	public byte[] encodeXML(String indent, String encoding) {
		return encodeXML(names[0], indent, encoding);
	}

	public static Certificate decode(Node node) throws XmlException {
		Certificate certificate = new Certificate();
		certificate.setNode(node);
		String sessionKey = DataObject.getSessionKey();
		NamedNodeMap attrs = node.getAttributes();
		// While a session key is set, neither the attributes nor, through the loop condition
		// below, the children are read, so those fields stay unset.
		if (sessionKey == null && attrs != null) {
			Node type = attrs.getNamedItem(names[1]);
			if (type != null)
				certificate.setCertificateType(type.getNodeValue());
			Node slot = attrs.getNamedItem(names[2]);
			if (slot != null)
				certificate.setSlotId(slot.getNodeValue());
		}
		NodeList nl = node.getChildNodes();
		for (int i = 0; sessionKey == null && i < nl.getLength(); i++) {
			String name = nl.item(i).getLocalName();
			// Text and other nodes without a local name are skipped, as are children whose names
			// match no entry.
			if (name == null)
				continue;
			if (name.equals(names[3]))
				certificate.setSubject(Subject.decode(nl.item(i)));
			else if (name.equals(names[4]))
				certificate.setIssuer(Issuer.decode(nl.item(i)));
			else if (name.equals(names[5]))
				certificate.setSerial(Serial.decode(nl.item(i)));
			else if (name.equals(names[6]))
				certificate.setKeyUsage(KeyUsage.decode(nl.item(i)));
			else if (name.equals(names[7]))
				certificate.setValidFrom(ValidFrom.decode(nl.item(i)));
			else if (name.equals(names[8]))
				certificate.setValidTo(ValidTo.decode(nl.item(i)));
			else if (name.equals(names[9]))
				certificate.setBase64Binary(Base64Binary.decode(nl.item(i)));
			else if (name.equals(names[10]))
				certificate.setModuleSerialNumber(ModuleSerialNumber.decode(nl.item(i)));
		}
		// Only a node with no children at all is rejected; whitespace text counts as a child, so
		// such a node passes with no field set.
		if (nl.getLength() == 0)
			throw new XmlException(names[0]);
		return certificate;
	}
}
