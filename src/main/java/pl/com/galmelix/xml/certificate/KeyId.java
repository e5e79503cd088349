/*
 * Holds the text of one element as a key identifier, writes it as that element, and reads it back
 * from a node after checking the node's local name.
 */
package pl.com.galmelix.xml.certificate;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Key identifier of a certificate written as XML.
 */
public class KeyId extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	/**
	 * Starts as an empty string, but setValue may store null, in which case sign writes no text
	 * between the tags.
	 */
	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public byte[] sign(String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(names[0], false);
		if (value != null) {
			xmlWriter.writeEscaped(value);
		}
		xmlWriter.writeElement(names[0]);
		return xmlWriter.toByteArray();
	}

	public static KeyId fromXml(Node node) throws XmlException {
		// A node without a local name is refused before any comparison, so equals is never called
		// on null.
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		KeyId keyId = new KeyId();
		keyId.setNode(node);
		// The text content is kept as it is, without trimming, unlike the settings readers.
		keyId.setValue(node.getTextContent());
		return keyId;
	}
}
