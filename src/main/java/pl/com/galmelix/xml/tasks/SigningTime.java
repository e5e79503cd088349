package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Signing time: the time claimed by the signer, used as a time source. */
public class SigningTime extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public SigningTime() {
		super();
	}

	public SigningTime(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	/**
	 * The time is kept as text, not parsed. It is an empty string when a session key is set or the
	 * element has no child.
	 */
	public static SigningTime decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		SigningTime signingTime = new SigningTime();
		signingTime.setNode(node);
		Node text = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && text != null)
			signingTime.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			signingTime.setValue("");
		return signingTime;
	}
}
