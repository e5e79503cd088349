/*
 * Holds one base64 certificate text, read from an element checked by its local name, and writes it
 * back under the environment's tag prefix.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * A base64 encoded X.509 certificate.
 */
public class CertificateElement extends SignatureElement {

	public static final String TAG = "X509Certificate";

	public byte[] toBytes(String indent, String encoding) {
		return serialize(Environment.getTagPrefix() + TAG, indent, encoding);
	}

	/**
	 * A null node or one with another local name raises XmlException naming the tag; the text is
	 * trimmed but not decoded.
	 */
	public static CertificateElement fromNode(Node node) throws XmlException {
		if (node == null || !TAG.equals(node.getLocalName()))
			throw new XmlException(TAG);
		CertificateElement element = new CertificateElement();
		element.setNode(node);
		element.setValue(node.getTextContent().trim());
		return element;
	}
}
