/*
 * Wraps the name text of a provider and writes it as a Name element, or reads it back from one,
 * keeping the parsed DOM node through setNode.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Nazwa urządzenia sprzętowego lub programowego w opisie dostawców.
 */
public class ProviderName extends AbstractXmlNode {

	public static String tagName = "Name";

	private String value;

	public ProviderName() {
	}

	public ProviderName(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public byte[] toXml(String offset, String ns) {
		XmlWriter wr = new XmlWriter(offset, ns);
		wr.writeStartTag(tagName, false);
		// A null value still yields an empty Name element, which parse returns as an empty string
		// rather than null.
		if (value != null) {
			wr.writeEscaped(value);
		}
		wr.writeElement(tagName);
		return wr.toByteArray();
	}

	public static ProviderName parse(Node node) {
		ProviderName result = new ProviderName(node.getTextContent().trim());
		result.setNode(node);
		return result;
	}
}
