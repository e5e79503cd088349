/*
 * Decodes a node's base64 text into the bytes it stands for, and writes itself as a transform
 * element with no extra content.
 */
package pl.com.galmelix.xml.model;

import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The base64 transform: the text of the data is decoded to the bytes it stands for.
 */
public class Base64Transform extends Envelope {

	public Base64Transform() {
		algorithm = BASE64;
	}

	public byte[] decode(Node data) throws XmlException {
		// A Document is replaced by its root element, since getTextContent on a Document returns
		// null.
		Node source = data instanceof Document ? ((Document) data).getDocumentElement() : data;
		String text = source == null ? null : source.getTextContent();
		if (text == null)
			throw new XmlException(BASE64);
		try {
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet, so wrapped text decodes; malformed input such as bad padding raises
			// IllegalArgumentException, rethrown as XmlException.
			return Base64.getMimeDecoder().decode(text.trim());
		} catch (IllegalArgumentException ex) {
			throw new XmlException(ex.getMessage(), ex);
		}
	}

	@Override
	public byte[] buildMessage(String indent, String encoding) {
		// Uses whatever prefix NamespacePrefix.get returns at the time of the call.
		return buildMessageWithPrefix(NamespacePrefix.get(), indent, encoding);
	}

	@Override
	public byte[] buildMessageWithPrefix(String prefix, String indent, String encoding) {
		return writeTransform(prefix, indent, encoding, null);
	}
}
