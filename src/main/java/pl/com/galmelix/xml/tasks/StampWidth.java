/*
 * Carries the stamp width as a string, written by the inherited serialize and read back by a
 * static decode.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Width of the visible signature stamp (a number). */
public class StampWidth extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public StampWidth() {
		super();
	}

	public StampWidth(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	/**
	 * Only the first child node's value is read, so text split across nodes keeps its first part;
	 * no child, or a non-null session key, stores "" instead.
	 */
	public static StampWidth decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		StampWidth stampWidth = new StampWidth();
		stampWidth.setNode(node);
		Node text = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && text != null)
			stampWidth.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			stampWidth.setValue("");
		return stampWidth;
	}
}
