package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * Marks the signature policy as implied by the signed data.
 */
public class SignaturePolicyImplied extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Reads the Id and, when there are no child elements, the text through ValueNode.read.
	 */
	public static SignaturePolicyImplied parse(Node node, int index) throws XmlException {
		return read(new SignaturePolicyImplied(), node, index);
	}
}
