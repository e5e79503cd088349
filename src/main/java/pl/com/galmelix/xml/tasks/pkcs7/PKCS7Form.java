/*
 * Represents the PKCS#7 form of a signature to verify as a single string, encoded under names[0]
 * and decoded from a matching DOM node.
 */
package pl.com.galmelix.xml.tasks.pkcs7;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.tasks.DataObject;

/**
 * PKCS#7 form of a signature to verify.
 */
public class PKCS7Form extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public PKCS7Form(String value) {
		this.value = value;
	}

	public PKCS7Form() {
	}

	public byte[] encodeXML(String prefix, String namespace) {
		return serialize(names[0], prefix, namespace);
	}

	/**
	 * Throws when the local name is not names[0]. The value is the first child's node value,
	 * returned early, and "" otherwise, including when a session key is set.
	 */
	public static PKCS7Form decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		PKCS7Form form = new PKCS7Form();
		form.setNode(node);
		Node child = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && child != null) {
			form.setValue(XmlTransformer.identity(child.getNodeValue()));
			return form;
		}
		form.setValue("");
		return form;
	}
}
