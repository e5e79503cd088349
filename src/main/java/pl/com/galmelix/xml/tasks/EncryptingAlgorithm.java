package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Algorithm that the data of an encrypting task are encrypted with. */
public class EncryptingAlgorithm extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public EncryptingAlgorithm() {
		super();
	}

	public EncryptingAlgorithm(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	/**
	 * The text is the first child only. It becomes an empty string when a session key is set or
	 * the element is empty.
	 */
	public static EncryptingAlgorithm decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		EncryptingAlgorithm algorithm = new EncryptingAlgorithm();
		algorithm.setNode(node);
		Node text = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && text != null)
			algorithm.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			algorithm.setValue("");
		return algorithm;
	}
}
