/*
 * Holds the text value of one element, read by decode and written by encodeXML under the element
 * name names[0].
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Issue time (thisUpdate) of a CRL. */
public class CRLThisUpdate extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public CRLThisUpdate() {
		super();
	}

	public CRLThisUpdate(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	public static CRLThisUpdate decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		CRLThisUpdate thisUpdate = new CRLThisUpdate();
		thisUpdate.setNode(node);
		// Only the first child node supplies the text; while a session key is set, or when the
		// element is empty, the value becomes the empty string.
		Node text = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && text != null)
			thisUpdate.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			thisUpdate.setValue("");
		return thisUpdate;
	}
}
