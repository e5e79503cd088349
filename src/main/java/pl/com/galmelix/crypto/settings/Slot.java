/*
 * Holds a slot number as a long and maps it to and from an element whose text is just that number
 * in decimal.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Numer gniazda (slot PKCS#11) urządzenia sprzętowego.
 */
public class Slot extends AbstractXmlNode {

	public static String tagName = "Slot";

	/**
	 * Stays 0 when the object is built with the no-argument constructor.
	 */
	private long value;

	public Slot() {
	}

	public Slot(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public byte[] toXml(String offset, String ns) {
		XmlWriter wr = new XmlWriter(offset, ns);
		wr.writeStartTag(tagName, false);
		wr.writeEscaped(String.valueOf(value));
		wr.writeElement(tagName);
		return wr.toByteArray();
	}

	public static Slot parse(Node node) throws XmlException {
		// Text is trimmed before parsing, so " 2 " reads as 2. Non-numeric text, or text outside
		// the long range, becomes an XmlException.
		String text = node.getTextContent().trim();
		try {
			Slot result = new Slot(Long.parseLong(text));
			// The parsed object keeps a link to the node it came from.
			result.setNode(node);
			return result;
		} catch (NumberFormatException e) {
			throw new XmlException(e.getMessage(), e);
		}
	}
}
