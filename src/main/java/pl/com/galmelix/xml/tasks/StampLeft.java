package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Left edge of the visible signature stamp on its page (a number). */
public class StampLeft extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public StampLeft() {
		super();
	}

	public StampLeft(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	public static StampLeft decode(Node node) throws XmlException {
		// Needs a namespace-aware node: otherwise getLocalName is null and the comparison cannot
		// run.
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		StampLeft stampLeft = new StampLeft();
		stampLeft.setNode(node);
		Node text = node.getChildNodes().item(0);
		// Text is kept only when no session key is set and the element has a child; otherwise the
		// value is "".
		if (DataObject.getSessionKey() == null && text != null)
			stampLeft.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			stampLeft.setValue("");
		return stampLeft;
	}
}
