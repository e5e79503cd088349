/*
 * Holds the signer's claimed role as one string and converts it between that value and an XML
 * element named by names[0].
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Role claimed by the signer of a XAdES signature. */
public class XAdESClaimedRole extends SignatureElement {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	public XAdESClaimedRole() {
		super();
	}

	public XAdESClaimedRole(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String indent, String encoding) {
		return serialize(names[0], indent, encoding);
	}

	/**
	 * Fails with names[1] as the message when the local name differs. The role text is the first
	 * child's node value, or "" when the element is empty or a session key is set.
	 */
	public static XAdESClaimedRole decode(Node node) throws XmlException {
		if (!node.getLocalName().equals(names[0]))
			throw new XmlException(names[1]);
		XAdESClaimedRole claimedRole = new XAdESClaimedRole();
		claimedRole.setNode(node);
		Node text = node.getChildNodes().item(0);
		if (DataObject.getSessionKey() == null && text != null)
			claimedRole.setValue(XmlTransformer.identity(text.getNodeValue()));
		else
			claimedRole.setValue("");
		return claimedRole;
	}
}
