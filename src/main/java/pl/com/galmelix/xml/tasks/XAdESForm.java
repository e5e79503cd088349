package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Form of the XAdES signatures of a verifying task. */
public class XAdESForm extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public XAdESForm() {
		super();
	}

	public XAdESForm(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	public static XAdESForm decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		XAdESForm form = new XAdESForm();
		form.setNode(node);
		// Only the first child node counts, so text split by a comment keeps its first part.
		Node text = node.getChildNodes().item(0);
		// The value is "" when a session key is set or the element is empty.
		if (DataObject.getSessionKey() == null && text != null)
			form.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			form.setValue("");
		return form;
	}
}
