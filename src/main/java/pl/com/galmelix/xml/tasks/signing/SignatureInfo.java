package pl.com.galmelix.xml.tasks.signing;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.tasks.request.Nonce;
import pl.com.galmelix.xml.tasks.request.Request;
import pl.com.galmelix.xml.tasks.request.Signature2;
import pl.com.galmelix.xml.tasks.request.Token;

/**
 * Key information of a signed item: the request element (signature, token and nonce) under the
 * names that the signing elements use.
 */
public class SignatureInfo extends Request {

	// the error message is kept hidden: unknown here, the entry stays null
	private static final String[] names = new String[1];

	/**
	 * Written as the request element this class extends.
	 */
	public byte[] serializeSignatureInfo(String encoding, String indent) {
		return encode(encoding, indent);
	}

	public static SignatureInfo parseSignatureInfo(Node node) throws XmlException {
		SignatureInfo info = new SignatureInfo();
		info.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// Children are matched by the element names of Signature2, Token and Nonce; other
			// elements and non-element nodes are skipped, and a repeated one replaces the earlier.
			if (localName.equals(Signature2.elementName)) {
				info.setSignature(Signature2.parse(children.item(i)));
			} else if (localName.equals(Token.elementName)) {
				info.setToken(Token.parse(children.item(i)));
			} else if (localName.equals(Nonce.elementName)) {
				info.setNonce(Nonce.parse(children.item(i)));
			}
		}
		// Only an element with no child nodes at all is rejected; whitespace alone passes.
		if (children.getLength() == 0) {
			throw new XmlException(names[0]);
		}
		return info;
	}
}
