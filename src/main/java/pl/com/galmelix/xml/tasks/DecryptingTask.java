package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class DecryptingTask extends AbstractXmlNode {

	private static final String[] strings;
	public static final String ROOT_NAME;

	static {
		// the string table is stored as length-prefixed, XOR-encoded chunks in two blocks
		String s = "";
		String[] arrstring = new String[4];
		int n = 0;
		int n2 = s.length();
		char c = '\u000e';
		int key = 9;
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
					mask = 85;
					break;
				case 1:
					mask = 60;
					break;
				case 2:
					mask = 57;
					break;
				case 3:
					mask = 24;
					break;
				case 4:
					mask = 12;
					break;
				case 5:
					mask = 47;
					break;
				default:
					mask = 59;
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
			c = '+';
			key = 98;
			lastBlock = true;
			i = -1;
		}
		strings = arrstring;
		ROOT_NAME = strings[1];
	}
	private List<DecryptingTaskItem> decryptingTaskItems;
	private String decryptingCertSerial;

	/**
	 * @return the decryptingTaskItems
	 */
	public List<DecryptingTaskItem> getDecryptingTaskItems() {
		return this.decryptingTaskItems;
	}

	/**
	 * @param decryptingTaskItems
	 *            the decryptingTaskItems to set
	 */
	public void setDecryptingTaskItems(List<DecryptingTaskItem> decryptingTaskItems) {
		this.decryptingTaskItems = decryptingTaskItems;
	}

	/**
	 * @return the decryptingCertSerial
	 */
	public String getDecryptingCertSerial() {
		return this.decryptingCertSerial;
	}

	/**
	 * @param decryptingCertSerial
	 *            the decryptingCertSerial to set
	 */
	public void setDecryptingCertSerial(String decryptingCertSerial) {
		this.decryptingCertSerial = decryptingCertSerial;
	}

	// constructor
	public DecryptingTask() {
		this.decryptingTaskItems = new ArrayList<DecryptingTaskItem>();
		this.decryptingCertSerial = null;
	}

	public byte[] encodeXML(String extraPrefix, String postfix) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter xml = new XmlWriter(extraPrefix, postfix);
		xml.writeStartTag(strings[0], this.initialized);
		Iterator<DecryptingTaskItem> iter = this.decryptingTaskItems.iterator();
		while (iter.hasNext()) {
			xml.writeRawBytes(iter.next().encodeXML(extraPrefix + "", postfix));
			if (sessionKey == null) continue;

			return xml.toByteArray();
		}
		xml.writeElement(strings[1]);

		return xml.toByteArray();
	}

	/**
	 * Decodes a branch of XML tree and creates an DecryptingTask object out of it.
	 * 
	 * @param n
	 *            DecryptingTask branch root node
	 * @return DecryptingTask object
	 */
	public static DecryptingTask decode(Node n) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		DecryptingTask CSR = new DecryptingTask();
		CSR.setNode(n);
		NodeList childs = n.getChildNodes();
		int i = 0;
		try {
			i = 0;
			while (i < childs.getLength()) {
				if (sessionKey != null) break;
				String name = null;
				name = childs.item(i).getLocalName();
				if (name == null && sessionKey == null) {
					++i;
					if (sessionKey == null) continue;
				}
				name = childs.item(i).getLocalName();
				if (name.equals(strings[3])) {
					Node item = childs.item(i);
					DecryptingTaskItem decTaskItem = DecryptingTaskItem.decode(item);
					CSR.decryptingTaskItems.add(decTaskItem);
				}
				++i;
				if (sessionKey == null) continue;
			}
			i = childs.getLength();
			if (i == 0) throw new XmlException(strings[2]);
			return CSR;
		} catch (XmlException n2) {
			throw n2;
		}
	}
}
