/*
 * Parses one DOM element into a StringValue holding its first child's text, and serializes it with
 * a prefix from a private name table. parse checks the element's local name against one table
 * entry and throws XmlException worded by another entry on a mismatch. It reads BinaryValue's
 * shared string table, so calling it also runs BinaryValue's static setup if that has not happened
 * yet.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class StringValue extends SignatureElement {

	private static final String[] names;
	
	static {
		// decodes the obfuscated name table, segment by segment
		final String[] decoded = new String[3];
		int count = 0;
		final String encoded = "";
		// This is the first segment's length, and each later length is the char that follows the
		// previous segment.
		char segmentLength = '\n';
		int pos = -1;
		while (true) {
			pos++;
			if (encoded.isEmpty()) {
				break;
			}
			final char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
			int p = 0;
			do {
				final int mask;
				switch (p % 7) {
				case 0:
					mask = 44;
					break;
				case 1:
					mask = 13;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 22;
					break;
				case 4:
					mask = 15;
					break;
				case 5:
					mask = 64;
					break;
				default:
					mask = 79;
					break;
				}
				chars[p] = (char) (chars[p] ^ (17 ^ mask));
				p++;
			} while (p < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos >= encoded.length()) {
				break;
			}
			segmentLength = encoded.charAt(pos);
		}
		names = decoded;
		elementName = names[0];
	}
	
	public static final String elementName;

	@Override
	public byte[] serialize(final String aNamespace, final String aNamePath, final String aNameSegment) {
		return serializeWithPrefix(aNamespace, names[0], aNamePath, aNameSegment);
	}

	public static StringValue parse(final Node aNode, final int aIndex) throws XmlException {
		final String[] stringTable = BinaryValue.getStringTable();
		if (aNode.getLocalName().equals(names[1])) {
			final StringValue entity = new StringValue();
			entity.setNode(aNode);
			entity.setLevel(aIndex);
			String value = "";
			final Node node = aNode.getChildNodes().item(0);
			// A null table returns the entity without calling setValue, while a missing or
			// valueless first child still gives an empty string.
			if (stringTable == null) {
				return entity;
			}
			if (node != null && node.getNodeValue() != null) {
				value = XmlTransformer.identity(node.getNodeValue());
			}
			entity.setValue(value);
			return entity;
		} else
			throw new XmlException(names[2]);
	}

}
