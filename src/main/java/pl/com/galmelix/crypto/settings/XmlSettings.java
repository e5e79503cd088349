/*
 * Holds the signature type of an XML signature profile and converts it to and from a Profile
 * element whose SignatureType child carries the enum constant's name.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Profil podpisu XML: format tworzonego podpisu.
 */
public class XmlSettings {

	public static final String xmlTag = "Profile";
	public static final String signatureTypeTag = "SignatureType";

	/**
	 * XAdES_BES is used when nothing is set or parsed; a null type is written as no child, and
	 * parsing that gives XAdES_BES again, not null.
	 */
	private SignatureType signatureType = SignatureType.XAdES_BES;

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * Zapisuje profil jako XML w podanym kodowaniu.
	 */
	public byte[] encrypt(String encoding) {
		XmlWriter writer = new XmlWriter("", encoding);
		writer.writeStartTag(xmlTag, true);
		if (signatureType != null) {
			writer.writeStartTag(signatureTypeTag, false);
			writer.writeText(signatureType.name());
			writer.writeElement(signatureTypeTag);
		}
		writer.writeElement(xmlTag);
		return writer.toByteArray();
	}

	public static XmlSettings parse(Node node) throws XmlException {
		XmlSettings settings = new XmlSettings();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			// Text and comment children have no local name and are skipped.
			if (localName == null) {
				continue;
			}
			if (localName.equals(signatureTypeTag)) {
				try {
					// valueOf needs the exact constant name, case included, after trimming; an
					// unknown name becomes an XmlException.
					settings.setSignatureType(SignatureType.valueOf(children.item(i).getTextContent().trim()));
				} catch (IllegalArgumentException e) {
					throw new XmlException(e.getMessage(), e);
				}
			}
		}
		return settings;
	}
}
