package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.XmlFlagElement;

public class Description extends XmlFlagElement {

	private static final String[] strings;
	public static final String ELEMENT_NAME;

	static {
		// the string table is stored as length-prefixed, XOR-encoded chunks in two blocks
		String s = "";
		String[] arrstring = new String[5];
		int n = 0;
		int n2 = s.length();
		char c = '(';
		int key = 123;
		boolean lastBlock = false;
		int i = -1;
		while (true) {
			i++;
			if (s.isEmpty()) {
				break;
			}
			char[] chars = s.substring(i, i + c).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 73;
					break;
				case 1:
					mask = 51;
					break;
				case 2:
					mask = 38;
					break;
				case 3:
					mask = 98;
					break;
				case 4:
					mask = 83;
					break;
				case 5:
					mask = 89;
					break;
				default:
					mask = 116;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			arrstring[n++] = new String(chars).intern();
			if ((i += c) < n2) {
				c = s.charAt(i);
				continue;
			}
			if (lastBlock) {
				break;
			}
			s = "";
			n2 = s.length();
			c = '\u0004';
			key = 19;
			lastBlock = true;
			i = -1;
		}
		strings = arrstring;
		ELEMENT_NAME = strings[2];
	}
	private String code;

	// constructors
	public Description() {
	}

	public Description(String text, int code) {
		super();
		this.value = text;
		this.code = Integer.toString(code);
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public byte[] encodeXML(String extraPrefix, String postfix) {
		XmlWriter xml = new XmlWriter(extraPrefix, postfix);
		xml.writeIndentedText(strings[1]);
		String sessionKey = DataObject.getSessionKey();
		String stringSk = this.code;
		if (sessionKey == null) {
			if (stringSk != null) {
				xml.writeAttribute(strings[4], this.code);
			}
			xml.writeEndTag(this.initialized);
			stringSk = this.value;
		}
		if (stringSk != null) {
			xml.writeEscaped(this.value);
		}
		xml.writeElement(strings[2]);

		return xml.toByteArray();
	}

	/**
	 * Decodes a branch of XML tree and creates an Description object out of it.
	 * 
	 * @param n
	 *            Description branch root node
	 * @return Description object
	 */
	public static Description decode(Node n) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		if (!n.getLocalName().equals(strings[2])) {
			throw new XmlException(strings[0]);
		}
		Description desc = new Description();
		desc.setNode(n);
		NamedNodeMap namedNodeMap = n.getAttributes();
		Node node = namedNodeMap.getNamedItem(strings[3]);
		if (sessionKey == null && node != null) {
			desc.setCode(namedNodeMap.getNamedItem(strings[3]).getNodeValue());
		}
		Node item = (sessionKey != null ? node : n).getChildNodes().item(0);
		if (sessionKey == null && item != null) {
			desc.setValue(XmlTransformer.identity(item.getNodeValue()));
			return desc;
		}
		desc.setValue("");

		return desc;
	}
}
