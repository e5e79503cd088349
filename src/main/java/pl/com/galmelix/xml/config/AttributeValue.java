/*
 * Turns one DOM element into an AttributeValue holding a text value and, when present, a parsed
 * Attribute. The static block builds a private name table that is used to match the element, read
 * its attributes and word the error, and it publishes two entries as elementName and attributeKey.
 * parse reads the string table kept by BinaryValue, and whether that table is set decides where
 * the value comes from and whether the global AbstractXmlNode state is incremented.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class AttributeValue extends SignatureElement {

	protected Attribute attribute;

	private static final String[] names;

	static {
		// decodes the obfuscated name table: two encoded parts, each with its own key
		final String[] decoded = new String[5];
		int count = 0;
		String encoded = "";
		// A char before each segment holds that segment's length, and this is the first length.
		// With 8, the first pass takes chars 0 to 7, and the char at 8 sets the next length.
		char segmentLength = '\b';
		int pos = -1;
		int key = 8;
		boolean secondPart = false;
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
					mask = 108;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 20;
					break;
				case 3:
					mask = 5;
					break;
				case 4:
					mask = 49;
					break;
				case 5:
					mask = 53;
					break;
				default:
					mask = 120;
					break;
				}
				// The part key is mixed with a mask picked by position modulo 7, so position 9
				// uses the mask from case 2.
				chars[p] = (char) (chars[p] ^ (key ^ mask));
				p++;
			} while (p < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < encoded.length()) {
				segmentLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			// After the first part, the loop restarts once on the second part with its own key,
			// length and position.
			encoded = "";
			segmentLength = '\b';
			pos = -1;
			key = 62;
			secondPart = true;
		}
		names = decoded;
		elementName = names[0];
		attributeKey = names[4];
	}

	public static final String elementName;
	public static final String attributeKey;

	public static AttributeValue parse(final Node aNode, final int aIndex) throws XmlException {
		final String[] stringTable = BinaryValue.getStringTable();
		if (aNode.getLocalName().equals(names[3])) {
			final AttributeValue entity = new AttributeValue();
			entity.setNode(aNode);
			entity.setLevel(aIndex);
			final NamedNodeMap attributes = aNode.getAttributes();
			Node attributeNameNode = attributes.getNamedItem(names[1]);
			// without a string table the value is read below the attribute node itself
			Node valueParent = attributeNameNode;
			if (stringTable != null) {
				if (attributeNameNode != null)
					entity.setAttribute(Attribute.parse(attributes.getNamedItem(names[4]).getNodeValue()));
				valueParent = aNode;
			}
			final Node node = valueParent.getChildNodes().item(0);
			// Without a string table, the global state goes up by one and the value ends as an
			// empty string.
			if (stringTable == null) {
				AbstractXmlNode.setState(AbstractXmlNode.getState() + 1);
			} else if (node != null) {
				entity.setValue(XmlTransformer.identity(node.getNodeValue()));
				return entity;
			}
			entity.setValue("");
			return entity;
		} else
			throw new XmlException(names[2]);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

}
