package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class NumberValue extends SignatureElement {

	private static final String[] names;

	static {
		// decodes the obfuscated name table, segment by segment
		final String[] decoded = new String[3];
		int count = 0;
		final String encoded = "";
		char segmentLength = '\u0004';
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
					mask = 48;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 26;
					break;
				case 3:
					mask = 119;
					break;
				case 4:
					mask = 78;
					break;
				case 5:
					mask = 55;
					break;
				default:
					mask = 109;
					break;
				}
				chars[p] = (char) (chars[p] ^ (36 ^ mask));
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
		return serializeWithPrefix(aNamespace, names[1], aNamePath, aNameSegment);
	}

	public static NumberValue parse(final Node aNode, final int aIndex) throws XmlException {
		final String[] stringTable = BinaryValue.getStringTable();
		if (aNode.getLocalName().equals(names[0])) {
			final NumberValue entity = new NumberValue();
			entity.setNode(aNode);
			entity.setLevel(aIndex);
			String value = "";
			final Node node = aNode.getChildNodes().item(0);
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
