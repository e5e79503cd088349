/*
 * Parses a DOM element into a ValueElement carrying its text, and serializes it with MESSAGES
 * entry 2 as the prefix tag instead of TAG_NAME. parse matches the node's local name against entry
 * 1 and stores the node and level. It copies the first child's text only when BinaryValue returns
 * a string table. Depending on AbstractXmlNode.isReady(), it may also replace that shared table,
 * which the other parse methods in this package also consult.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class ValueElement extends SignatureElement {
	public static final String TAG_NAME;

	@Override
	public byte[] serialize(String rootName, String metaName, String nonce) {
		return serializeWithPrefix(rootName, MESSAGES[2], metaName, nonce);
	}

	public static ValueElement parse(Node node, int i) throws XmlException {
		String[] strings = BinaryValue.getStringTable();
		if (node.getLocalName().equals(MESSAGES[1])) {
			ValueElement valueElement = new ValueElement();
			valueElement.setNode(node);
			valueElement.setLevel(i);
			String valueNodeValue = ""; //$NON-NLS-1$
			Node valueNode = node.getChildNodes().item(0);
			// without a string table the value is left unset
			if (strings != null) {
				if (valueNode != null && valueNode.getNodeValue() != null)
					valueNodeValue = XmlTransformer.identity(valueNode.getNodeValue());
				valueElement.setValue(valueNodeValue);
			}
			
			// When isReady() returns 0, the shared string table is replaced with a new one-slot
			// array. This happens after this element's value has already been read.
			if (AbstractXmlNode.isReady() == 0) {
				BinaryValue.setStringTable(new String[1]);
			}
			
			return valueElement;
		} else {
			throw new XmlException(MESSAGES[0]);
		}
	}
	
    private static final String[] MESSAGES;
	static {
		String[] table = new String[3];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 50;
		int position = -1;
		// decodes length-prefixed chunks from the encoded block
		while (true) {
			position++;
			if (data.isEmpty()) {
				break;
			}
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int k = 0;
			// The mask cycles through seven values by k % 7 and is combined with key 104 before
			// each XOR.
			do {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 37;
						break;
					case 1:
						mask = 68;
						break;
					case 2:
						mask = 122;
						break;
					case 3:
						mask = 95;
						break;
					case 4:
						mask = 114;
						break;
					case 5:
						mask = 81;
						break;
					default:
						mask = 106;
						break;
				}
				chars[k] = (char) (chars[k] ^ (104 ^ mask));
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
		TAG_NAME = MESSAGES[1];
	}
}
