/*
 * Reads and writes a single signature element that carries a preferred PKCS7 format as its text.
 * The static initializer fills the name table once, before either method can run. decode checks a
 * DOM node's local name and copies the first child's value through XmlTransformer.identity.
 * encodeXML serializes under a name from the same table.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.XmlTransformer;

/**
 * Element holding the preferred PKCS7 format value.
 */
public class PreferredPKCS7Format extends SignatureElement {

	/**
	 * Slot 0 is the name decode accepts, slot 1 the name encodeXML writes (also exposed as
	 * formatName), and slot 2 the exception message.
	 */
	private static final String[] elementNames;
	public static final String formatName;
	static {
		String[] strings = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 20;
		int pos = -1;
		while (true) {
			pos++;
			if (encoded.isEmpty()) {
				break;
			}
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			// each character is xor-ed with a fixed base and a key chosen by its position
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 53;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 114;
					break;
				case 4:
					key = 78;
					break;
				case 5:
					key = 110;
					break;
				default:
					key = 94;
					break;
				}
				chars[index] = (char) (chars[index] ^ (52 ^ key));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= encodedLength) {
				break;
			}
			// The character right after each chunk gives the next chunk's length, so the encoded
			// text interleaves lengths with payloads.
			chunkLength = encoded.charAt(pos);
		}
		elementNames = strings;
		formatName = elementNames[1];
	}

	public byte[] encodeXML(String version, String encoding) {
		return serialize(elementNames[1], version, encoding);
	}

	public static PreferredPKCS7Format decode(Node node) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		if (node.getLocalName().equals(elementNames[0])) {
			PreferredPKCS7Format preferredPKCS7Format = new PreferredPKCS7Format();
			preferredPKCS7Format.setNode(node);
			Node node1 = node.getChildNodes().item(0);
			// The text is copied only when no session key is set and a first child exists;
			// otherwise the value becomes the empty string.
			if (sessionKey == null && node1 != null) {
				preferredPKCS7Format.setValue(XmlTransformer.identity(node1.getNodeValue()));
			} else {
				preferredPKCS7Format.setValue("");
			}
			return preferredPKCS7Format;
		}
		throw new XmlException(elementNames[2]);
	}

}
