package pl.com.galmelix.xml;

import org.w3c.dom.Node;

/**
 * Class represents XML property node.
 */
public class XmlPropertyItem extends AbstractXmlNode {
	private String name = "";
	private String value;
	
	/**
	 * Gets name of property, taken from a node attribute.
	 * @return Value of property name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets name of property (taken from a node attribute--not node value!).
	 * 
	 * @param name Name of property.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets value of property node.
	 * 
	 * @return String containing value of property node.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets value of property node.
	 * 
	 * @param value String containing value of property node.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Attempts to parse DOM node as XML property node. 
	 * 
	 * @param node Node for parsing.
	 * @return Instance of {@link XmlPropertyItem}.
	 * @throws Exception If node cannot be parsed.
	 */
	public static XmlPropertyItem parseNode(Node node) throws Exception {
		if (node.getLocalName() == null) {
			throw new XmlException(strings[0]);
		}

		XmlPropertyItem ret = new XmlPropertyItem();
		
		Node attr = node.getAttributes().getNamedItem(strings[1]);
		String str = node.getTextContent();
		ret.setValue(str);
		if (attr != null)
			ret.setName(attr.getNodeValue().toLowerCase());
		
		return ret;
	}
	
	private static final String[] strings;
	// decodes the packed string table with key 46
	static {
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 28;
		int offset = -1;
		while (true) {
			offset++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 1;
						break;
					case 1:
						mask = 78;
						break;
					case 2:
						mask = 123;
						break;
					case 3:
						mask = 102;
						break;
					case 4:
						mask = 109;
						break;
					case 5:
						mask = 4;
						break;
					default:
						mask = 34;
						break;
				}
				chars[index] = (char) (chars[index] ^ (46 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += partLength;
			if (offset >= packedLength) {
				break;
			}
			partLength = packed.charAt(offset);
		}
		strings = decoded;
	}
}
