package pl.com.galmelix.xml.model;

import pl.com.galmelix.xml.XmlWriter;

/**
 * A transform that writes itself as a transform element of the signature.
 */
public abstract class Envelope extends Transform {

	/** Writes the transform under the given prefix. */
	public abstract byte[] buildMessageWithPrefix(String prefix, String indent, String encoding);

	/**
	 * Writes the transform element with its algorithm and id around the given content.
	 */
	protected byte[] writeTransform(String prefix, String indent, String encoding, byte[] content) {
		XmlWriter writer = new XmlWriter(indent, encoding);
		// Attributes are written in this order: Algorithm, then Id. A null one is left out.
		writer.writeIndentedText(prefix + TAG);
		if (algorithm != null)
			writer.writeAttribute(ALGORITHM, algorithm);
		if (id != null)
			writer.writeAttribute(ID, id);
		writer.writeEndTag(valid);
		// Content goes in as raw bytes, not as escaped text; null gives an element with nothing
		// inside.
		if (content != null)
			writer.writeRawBytes(content);
		writer.writeElement(prefix + TAG);
		return writer.toByteArray();
	}
}
