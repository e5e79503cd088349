package pl.com.galmelix.xml.tasks.request;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Properties of the signature made over one item of a signed collection.
 */
public class SignatureProperties extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public SignatureProperties(String value) {
		this.value = value;
	}

	public SignatureProperties() {
	}

	public byte[] encode(String prefix, String uri) {
		return serialize(names[0], prefix, uri);
	}

	public static SignatureProperties parse(Node node) throws XmlException {
		// getLocalName is null for nodes from a parser without namespace support, so the node must
		// come from a namespace-aware one.
		if (!node.getLocalName().equals(names[0])) {
			throw new XmlException(names[1]);
		}
		SignatureProperties properties = new SignatureProperties();
		properties.setNode(node);
		Node child = node.getChildNodes().item(0);
		// No session key is checked here: the first child's text is read whenever the element has
		// a child.
		if (child != null) {
			properties.setValue(XmlTransformer.identity(child.getNodeValue()));
			return properties;
		}
		properties.setValue("");
		return properties;
	}
}
