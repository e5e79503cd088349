/*
 * Builds the unsigned properties element that carries a new counter signature. writeStart from the
 * parent writes the start tag with its Id when one is set, then the nested signature properties,
 * if set, are copied in as raw bytes.
 */
package pl.com.galmelix.xml.dom;

import pl.com.galmelix.xml.XmlProcessingException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The unsigned properties made to carry a new counter signature.
 */
public class UnsignedPropertiesElement extends UnsignedSignature {

	private UnsignedSignaturePropertiesElement signatureProperties = null;

	public void setSignatureProperties(UnsignedSignaturePropertiesElement signatureProperties) {
		this.signatureProperties = signatureProperties;
	}

	public byte[] toXml(String prefix, String indent, String encoding) throws XmlProcessingException {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		writeStart(xmlWriter, prefix);
		if (signatureProperties != null) {
			xmlWriter.writeRawBytes(signatureProperties.toXml(prefix, indent + "", encoding));
		}
		// The end tag uses getElementName, so it matches the start tag writeStart wrote.
		xmlWriter.writeElement(prefix + getElementName());
		return xmlWriter.toByteArray();
	}
}
