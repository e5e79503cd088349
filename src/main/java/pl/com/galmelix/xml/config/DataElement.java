/*
 * Turns one DOM element into a DataElement holding its text, and writes it back through the
 * inherited prefixed serializer under TAG_NAME. parse accepts only a node whose local name matches
 * a MESSAGES entry. It records the node and its nesting level, and reads the text only when
 * BinaryValue returns a string table. The static block fills MESSAGES, and TAG_NAME from it, when
 * the class loads, so both are set before any parse or serialize call.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class DataElement extends SignatureElement {
	public static final String TAG_NAME;

	@Override
	public byte[] serialize(String rootName, String metaName, String nonce) {
		return serializeWithPrefix(rootName, TAG_NAME, metaName, nonce);
	}

	public static DataElement parse(Node node, int i) throws XmlException {
		String[] strings = BinaryValue.getStringTable();
		if (node.getLocalName().equals(MESSAGES[2])) {
			DataElement dataElement = new DataElement();
			dataElement.setNode(node);
			dataElement.setLevel(i);
			String dataNodeValue = ""; //$NON-NLS-1$
			// Only the first child is read, so an element with no child or with a null node value
			// keeps the empty string.
			Node dataNode = node.getChildNodes().item(0);
			// without a string table the value is left unset
			if (strings == null)
				return dataElement;
			if (dataNode != null && dataNode.getNodeValue() != null)
				dataNodeValue = XmlTransformer.identity(dataNode.getNodeValue());
			dataElement.setValue(dataNodeValue);
			return dataElement;
		} else {
			throw new XmlException(MESSAGES[1]);
		}
	}
	
    private static final String[] MESSAGES;
	static {
		String[] table = new String[3];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 23;
		int position = -1;
		// decodes length-prefixed chunks from the encoded block
		while (true) {
			position++;
			if (data.isEmpty()) {
				break;
			}
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int k = 0;
			// Each character is XORed with a fixed key combined with a mask that cycles every
			// seven positions, so position 7 reuses the mask of position 0.
			do {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 41;
						break;
					case 1:
						mask = 42;
						break;
					case 2:
						mask = 18;
						break;
					case 3:
						mask = 82;
						break;
					case 4:
						mask = 65;
						break;
					case 5:
						mask = 98;
						break;
					default:
						mask = 54;
						break;
				}
				chars[k] = (char) (chars[k] ^ (119 ^ mask));
				k++;
			} while (k < chars.length);
			table[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= dataLength) {
				break;
			}
			chunkLength = data.charAt(position);
		}
		MESSAGES = table;
		TAG_NAME = MESSAGES[0];
	}
}
