package pl.com.galmelix.xml.dom;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlProcessingException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.Part;

/**
 * A counter signature: a signature over the signature value of the signature that holds it.
 */
public class CounterSignatureElement extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	private Part signature = null;

	public Part getSignature() {
		return signature;
	}

	public void setSignature(Part signature) {
		this.signature = signature;
	}

	/**
	 * Without a signature the element is written empty. Any failure from the nested signature is
	 * rethrown as XmlProcessingException with its message and cause.
	 */
	public byte[] toXml(String prefix, String indent, String encoding) throws XmlProcessingException {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		if (signature != null) {
			try {
				// The nested signature's bytes go in as they are, without escaping.
				xmlWriter.writeRawBytes(signature.toXml(indent + "", encoding));
			} catch (Exception ex) {
				throw new XmlProcessingException(ex.getMessage(), ex);
			}
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}
}
