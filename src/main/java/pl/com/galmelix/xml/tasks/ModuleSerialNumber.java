package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Serial number of the token (PKCS#11 module) that holds a certificate. */
public class ModuleSerialNumber extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public ModuleSerialNumber() {
		super();
	}

	public ModuleSerialNumber(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	/**
	 * Reads only the first child as text. With a session key set, or with no child, the serial
	 * number is an empty string.
	 */
	public static ModuleSerialNumber decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		ModuleSerialNumber serialNumber = new ModuleSerialNumber();
		serialNumber.setNode(node);
		Node text = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && text != null)
			serialNumber.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			serialNumber.setValue("");
		return serialNumber;
	}
}
