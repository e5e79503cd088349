/*
 * Stores a certificate subject name as a single string and maps it to and from an XML element
 * named by names[0].
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Subject name of a certificate. */
public class Subject extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public Subject() {
		super();
	}

	public Subject(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	/**
	 * After the name check, the value comes from the first child node; when that is missing or
	 * DataObject holds a session key, the value is set to "" rather than null.
	 */
	public static Subject decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		Subject subject = new Subject();
		subject.setNode(node);
		Node text = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && text != null)
			subject.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			subject.setValue("");
		return subject;
	}
}
