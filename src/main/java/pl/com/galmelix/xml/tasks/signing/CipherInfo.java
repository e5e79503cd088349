package pl.com.galmelix.xml.tasks.signing;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Cipher information of the content a signed item refers to.
 */
public class CipherInfo extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public CipherInfo(String value) {
		this.value = value;
	}

	public CipherInfo() {
	}

	public byte[] serializeCipherInfo(String encoding, String indent) {
		return serialize(names[0], encoding, indent);
	}

	public static CipherInfo parseCipherInfo(Node node) throws XmlException {
		// Matched by local name alone; the node must come from a namespace-aware parse.
		if (!node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		CipherInfo cipherInfo = new CipherInfo();
		cipherInfo.setNode(node);
		Node child = node.getChildNodes().item(0);
		// An empty element gives ""; otherwise the value is the first child's text, whatever the
		// session key.
		if (child != null) {
			cipherInfo.setValue(XmlTransformer.identity(child.getNodeValue()));
			return cipherInfo;
		}
		cipherInfo.setValue("");
		return cipherInfo;
	}
}
