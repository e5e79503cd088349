/*
 * Models the signature value element. parse keeps the optional Id attribute and the trimmed text
 * content, and serialize writes both back under the shared prefix, escaping the value.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The base64 signature value of a signature.
 */
public class SignatureValue extends SignatureElement {

	public static final String TAG = "SignatureValue";
	public static final String ID = "Id";

	private String id = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** @return the element the value was read from */
	public Node getElement() {
		return node;
	}

	public byte[] serialize(String indent, String encoding) {
		String name = Environment.getPrefix() + TAG;
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeIndentedText(name);
		if (id != null)
			writer.writeAttribute(ID, id);
		writer.writeEndTag(valid);
		if (value != null)
			writer.writeEscaped(value);
		writer.writeElement(name);
		return writer.toByteArray();
	}

	public static SignatureValue parse(Node node) throws XmlException {
		// Only the local name is checked, not the namespace; a null or other node fails with the
		// tag name as its message.
		if (node == null || !TAG.equals(node.getLocalName()))
			throw new XmlException(TAG);
		SignatureValue signatureValue = new SignatureValue();
		signatureValue.setNode(node);
		if (((Element) node).hasAttribute(ID))
			signatureValue.setId(((Element) node).getAttribute(ID));
		// Trimming removes the whitespace around a pretty-printed value, but whitespace or line
		// breaks inside the base64 text are kept.
		signatureValue.setValue(node.getTextContent().trim());
		return signatureValue;
	}
}
