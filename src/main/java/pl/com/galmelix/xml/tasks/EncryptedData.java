package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

/** Encrypted data of an encrypting or decrypting task: a URI or the data themselves in Base64. */
public class EncryptedData extends DataObject {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[4];

	public byte[] encodeXML(String indent, String encoding) {
		return encodeXML(names[0], indent, encoding);
	}

	/**
	 * Children are read whatever the session key. Unnamed and unknown ones are skipped, and both
	 * the URI and the data are set if both are present.
	 */
	public static EncryptedData decode(Node node) throws XmlException {
		EncryptedData result = new EncryptedData();
		result.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String name = children.item(i).getLocalName();
			if (name == null)
				continue;
			if (name.equals(names[1]))
				result.setURI(URI.decode(children.item(i)));
			else if (name.equals(names[2]))
				result.setBase64Binary(Base64Binary.decode(children.item(i)));
		}
		// Only an element with no child node at all is rejected. One with only whitespace passes
		// with neither URI nor data set.
		if (children.getLength() == 0)
			throw new XmlException(names[3]);
		return result;
	}
}
