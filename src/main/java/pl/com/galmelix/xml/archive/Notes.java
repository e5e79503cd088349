/*
 * Reads a notes element into its text and writes it back as one element with escaped content.
 */
package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Notes of a record: a free text.
 */
public class Notes extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private String text = "";

	public String getText() {
		return text;
	}

	public static Notes parse(Node node) throws XmlException {
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		Notes notes = new Notes();
		notes.setNode(node);
		// The text is kept untrimmed and joins the text of all descendant nodes, so serialize
		// writes back the same characters.
		notes.text = node.getTextContent();
		return notes;
	}

	public byte[] serialize(String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(names[0], false);
		// Escaping lets text containing markup characters such as < or & round-trip as character
		// data.
		xmlWriter.writeEscaped(text);
		xmlWriter.writeElement(names[0]);
		return xmlWriter.toByteArray();
	}
}
