package pl.com.galmelix.xml.elements;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The signer role of signed data properties: the roles the signer claims.
 */
public class SignerRole extends pl.com.galmelix.xml.dom.SignerRole {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	/**
	 * Set from names[0] at class load; assigning this public field changes the element name of
	 * every instance.
	 */
	public static String signerRoleTag = names[0];

	@Override
	protected String getElementName() {
		return signerRoleTag;
	}

	public byte[] encodeSignedProperties(String indent, String encoding) {
		return serialize("", indent, encoding);
	}

	public static SignerRole decode(Node node) throws XmlException {
		return read(new SignerRole(), node, -1);
	}
}
