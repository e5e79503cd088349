package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * An encapsulated base64 value (a time stamp token, a certificate, a CRL or an OCSP answer) with its Id.
 */
public class Base64Value extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Only the element name differs between ValueNode kinds; reading is shared through read, Id
	 * included.
	 */
	public static Base64Value parse(Node node, int index) throws XmlException {
		return read(new Base64Value(), node, index);
	}
}
