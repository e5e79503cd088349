/*
 * Maps one task item element to an object holding an id, encrypted data, decrypted data, a result
 * and a description, and back. decode fills the id and the two data parts from a DOM node,
 * delegating each child element to the matching type's decode. encodeXML serialises the item
 * through XmlWriter and appends each present part's own encodeXML bytes. Element and attribute
 * names come from the string table built once in the static initializer.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class DecryptingTaskItem extends AbstractXmlNode {

	private static final String[] strings;
	public static final String ITEM_NAME;

	static {
		// the string table is stored as length-prefixed, XOR-encoded chunks in two blocks
		String s = "";
		// Each of the seven slots is read somewhere in decode or encodeXML.
		String[] arrstring = new String[7];
		int n = 0;
		int n2 = s.length();
		char c = '\r';
		int key = 55;
		boolean lastBlock = false;
		int i = -1;
		while (true) {
			i++;
			if (s.isEmpty()) {
				break;
			}
			// A chunk spans c chars, where c is the preset length for the first chunk and
			// otherwise the char just before the chunk.
			char[] chars = s.substring(i, i + c).toCharArray();
			int pos = 0;
			do {
				int mask;
				// The mask cycles through seven values by position and is combined with the block
				// key before the XOR.
				switch (pos % 7) {
				case 0:
					mask = 91;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 39;
					break;
				case 3:
					mask = 101;
					break;
				case 4:
					mask = 60;
					break;
				case 5:
					mask = 60;
					break;
				default:
					mask = 88;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			arrstring[n++] = new String(chars).intern();
			// Skips past the chunk and reads the next length; the i++ at the loop top then steps
			// over that length char, so a chunk of 13 starting at 0 leaves its length at 13 and
			// the next chunk at 14.
			if ((i += c) < n2) {
				c = s.charAt(i);
				continue;
			}
			// The second block brings its own first length and key, and lastBlock ends the loop
			// once it is used up.
			if (lastBlock) {
				break;
			}
			s = "";
			n2 = s.length();
			c = '\u0012';
			key = 50;
			lastBlock = true;
			i = -1;
		}
		strings = arrstring;
		ITEM_NAME = strings[4];
	}
	private EncryptedData encryptedData;
	private DecryptedData decryptedData;
	private Result result;
	private Description description;
	private String id;

	public DecryptingTaskItem() {
		this.encryptedData = null;
		this.decryptedData = null;
		this.description = null;
		this.id = null;
	}

	/**
	 * @return the decryptedData
	 */
	public DecryptedData getDecryptedData() {
		return this.decryptedData;
	}

	/**
	 * @param decryptedData
	 *            the decryptedData to set
	 */
	public void setDecryptedData(DecryptedData decryptedData) {
		this.decryptedData = decryptedData;
	}

	/**
	 * @return the result
	 */
	public Result getResult() {
		return this.result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(Result result) {
		this.result = result;
	}

	/**
	 * @return the description
	 */
	public Description getDescription() {
		return this.description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(Description description) {
		this.description = description;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the encryptedData
	 */
	public EncryptedData getEncryptedData() {
		return this.encryptedData;
	}

	/**
	 * @param encryptedData
	 *            the encryptedData to set
	 */
	public void setEncryptedData(EncryptedData encryptedData) {
		this.encryptedData = encryptedData;
	}

	public static DecryptingTaskItem decode(Node n) throws XmlException {
		DecryptingTaskItem result = new DecryptingTaskItem();
		result.setNode(n);
		NamedNodeMap namedNodeMap = n.getAttributes();
		// Only a null session key lets the id be read and the child loop run.
		String sessionKey = DataObject.getSessionKey();
		Node node = namedNodeMap.getNamedItem(strings[6]);
		if (sessionKey == null && node != null) {
			result.setId(namedNodeMap.getNamedItem(strings[6]).getNodeValue());
		}
		NodeList childs = (sessionKey != null ? node : n).getChildNodes();
		int i = 0;
		while (i < childs.getLength()) {
			if (sessionKey != null) break;
			String name = null;
			name = childs.item(i).getLocalName();
			// Nodes with no local name, such as text or comment nodes, are skipped.
			if (name == null && sessionKey == null) {
				++i;
				continue;
			}
			// A later matching child replaces the value set by an earlier one.
			if ((name = childs.item(i).getLocalName()).equals(strings[2])) {
				Node item = childs.item(i);
				DecryptedData rmcd = DecryptedData.decode(item);
				result.setDecryptedData(rmcd);
			} else if (childs.item(i).getLocalName().equals(strings[0])) {
				Node item = childs.item(i);
				EncryptedData edata = EncryptedData.decode(item);
				result.setEncryptedData(edata);
			}
			++i;
			if (sessionKey == null) continue;
		}
		i = childs.getLength();
		// The check counts all children, not matches, so an element holding only whitespace text
		// passes and yields an item with no data.
		if (i == 0) throw new XmlException(strings[1]);
		return result;
	}

	public byte[] encodeXML(String extraPrefix, String postfix) {
		XmlWriter xml = new XmlWriter(extraPrefix, postfix);
		xml.writeIndentedText(strings[5]);
		xml.writeAttribute(strings[3], this.id);
		xml.writeEndTag(this.initialized);
		// Parts are written in fixed order: encrypted, decrypted, result, description; null parts
		// are left out and each gets the same prefix and postfix.
		if (this.encryptedData != null)
			xml.writeRawBytes(this.encryptedData.encodeXML(extraPrefix + "", postfix));
		if (this.decryptedData != null)
			xml.writeRawBytes(this.decryptedData.encodeXML(extraPrefix + "", postfix));
		Result result = this.getResult();
		if (result != null) {
			xml.writeRawBytes(result.encodeXML(extraPrefix + "", postfix));
		}
		if (this.description != null) {
			xml.writeRawBytes(this.description.encodeXML(extraPrefix + "", postfix));
		}
		xml.writeElement(strings[4]);

		return xml.toByteArray();
	}
}
