/*
 * Keeps the issuer and serial number that name a certificate and turns them into, and back from,
 * an Authorisation element with Issuer and Serial children; fields that are null are left out when
 * written, so parse leaves them null.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlWriter;

/**
 * Certyfikat, którym podpisywane są żądania znacznika czasu (autoryzacja u TSA),
 * wskazany przez wystawcę i numer seryjny.
 */
public class Authorisation {

	public static final String xmlTag = "Authorisation";
	public static final String issuerTag = "Issuer";
	public static final String serialTag = "Serial";

	private String issuer;
	private String serial;

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public byte[] serialize(String charCode) {
		XmlWriter writer = new XmlWriter("", charCode);
		writer.writeStartTag(xmlTag, true);
		if (issuer != null) {
			writer.writeStartTag(issuerTag, false);
			writer.writeEscaped(issuer);
			writer.writeElement(issuerTag);
		}
		if (serial != null) {
			writer.writeStartTag(serialTag, false);
			writer.writeEscaped(serial);
			writer.writeElement(serialTag);
		}
		writer.writeElement(xmlTag);
		return writer.toByteArray();
	}

	public static Authorisation parse(Node node) {
		Authorisation authorisation = new Authorisation();
		NodeList children = node.getChildNodes();
		// Children are matched by local name only, so any namespace prefix is ignored; unknown
		// elements are skipped and a repeated element overwrites the earlier value.
		for (int i = 0; i < children.getLength(); i++) {
			String name = children.item(i).getLocalName();
			// Text and comment nodes have no local name and are skipped here.
			if (name == null) {
				continue;
			}
			if (name.equals(issuerTag)) {
				authorisation.setIssuer(children.item(i).getTextContent().trim());
			} else if (name.equals(serialTag)) {
				authorisation.setSerial(children.item(i).getTextContent().trim());
			}
		}
		return authorisation;
	}
}
