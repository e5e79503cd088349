package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class DataEmbedding extends SignatureElement {

	public static final String tagName;
	
	private boolean value2 = false;

	public boolean isTrue() {
		return value2;
	}

	public byte[] encodeXML(String base, String encoding) {
		return serialize(tagNames[1], base, encoding);
	}

	public static DataEmbedding decode(Node rootNode) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		if (rootNode.getLocalName().equals(tagNames[2])) {
			DataEmbedding element = new DataEmbedding();
			element.setNode(rootNode);
			Node child = rootNode.getChildNodes().item(0);
			if (sessionKey != null || child != null) {
				String decoded = XmlTransformer.identity(child.getNodeValue());
				element.setValue(decoded);
				element.value2 = decoded.equalsIgnoreCase(tagNames[4]);
				if (sessionKey == null) {
					return element;
				}
			}
			element.setValue(tagNames[3]);
			return element;
		}
		throw new XmlException(tagNames[0]);
	}

	public DataEmbedding() {
	}

	public DataEmbedding(boolean value) {
		setValue(value);
	}

	public void setValue(boolean value) {
		this.value2 = value;
		this.value = Boolean.toString(value);
	}

	private static final String[] tagNames;

	// decodes the obfuscated string table, chunk by chunk
	static {
		String[] strings = new String[5];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '*';
		int position = -1;
		int key = 17;
		boolean lastPart = false;
		while (true) {
			position++;
			if (encoded.isEmpty()) {
				break;
			}
			char[] chars = encoded.substring(position, position + chunkLength)
					.toCharArray();
			int charIndex = 0;
			do {
				int mask;
				switch (charIndex % 7) {
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 63;
					break;
				case 2:
					mask = 17;
					break;
				case 3:
					mask = 111;
					break;
				case 4:
					mask = 96;
					break;
				case 5:
					mask = 13;
					break;
				default:
					mask = 70;
					break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
				charIndex++;
			} while (charIndex < chars.length);
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < length) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			length = "".length();
			chunkLength = '\u0005';
			position = -1;
			key = 117;
			lastPart = true;
		}
		tagNames = strings;
		tagName = tagNames[2];
	}
}
