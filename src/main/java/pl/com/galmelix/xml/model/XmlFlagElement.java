package pl.com.galmelix.xml.model;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

/**
 * A task element holding one text value.
 */
public abstract class XmlFlagElement extends AbstractXmlNode {

	protected String value = null;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Keeps the text as it was read. */
	public void setRawValue(String value) {
		// Delegates to setValue, so the text is neither trimmed nor otherwise changed.
		setValue(value);
	}

	/** Writes the value under the given element name. */
	protected byte[] serialize(String name, String indent, String encoding) {
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeStartTag(name, initialized);
		// A null value gives an empty element; any other value is escaped.
		if (value != null)
			writer.writeEscaped(value);
		writer.writeElement(name);
		return writer.toByteArray();
	}

	public abstract byte[] encodeXML(String indent, String encoding);
}
