/*
 * Reads and writes a list of SecondaryItem elements as XML through the same steps as the other
 * list types. A static block decodes a four-entry string table at class load, and TAG is entry 1.
 * serialize opens the list with entry 0, appends each item's own serialized bytes, and closes with
 * an element named from entry 1. parse collects the children named by entry 3 through
 * SecondaryItem.parse and fails with entry 2 as its message. TimeStampNode.isEnabled limits both
 * directions.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * See {@link ElementList}.
 */
public class SecondaryItemList extends ElementList<SecondaryItem> {
	public static final String TAG;
	/**
	 * Index 0 and index 1 name the start tag and final element of serialize, index 3 is the
	 * accepted child name and index 2 is the parse error message.
	 */
	private static final String[] strings;
	
	static {
		// Decodes the string table from two packed, length-prefixed strings.
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int length = packed.length();
		// The first chunk length and XOR key apply to the first packed string; the second string
		// gets 41 and 116.
		int chunkLength = 12;
		int key = 41;
		int index = -1;
		boolean second = false;
		while (true) {
			index++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				// The mask depends only on the position modulo seven, so positions 0, 7 and 14
				// share one mask.
				switch (pos % 7) {
				case 0:
					mask = 28;
					break;
				case 1:
					mask = 16;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 12;
					break;
				case 4:
					mask = 116;
					break;
				case 5:
					mask = 93;
					break;
				default:
					mask = 105;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			// Interning lets equal decoded strings share one instance.
			decoded[count++] = new String(chars).intern();
			index += chunkLength;
			if (index < length) {
				chunkLength = packed.charAt(index);
				continue;
			}
			// The second flag limits decoding to two packed strings; the loop ends once the second
			// is used up.
			if (second) {
				break;
			}
			packed = "";
			length = packed.length();
			chunkLength = 41;
			key = 116;
			index = -1;
			second = true;
		}
		strings = decoded;
		TAG = strings[1];
	}
	
	public SecondaryItemList() {
		super(new SecondaryItem());
	}
	
	public byte[] serialize(String parentPath, String path, String comment) {
		XmlWriter w = new XmlWriter(path, comment);
		w.writeStartTag(parentPath + strings[0], indentChildren);
		// This flag is read only after the start tag is written, so the start tag is present even
		// when the loop returns early.
		boolean enabled = TimeStampNode.isEnabled();
		for (int i = 0; i < elements.size(); i++) {
			byte[] serialized = elements.get(i).serialize(parentPath, path + "", comment);
			w.writeRawBytes(serialized);
			// when enabled, only the first element is written and the end tag is left out
			if (enabled) {
				return w.toByteArray();
			}
		}
		w.writeElement(parentPath + strings[1]);
		
		return w.toByteArray();
	}
	
	public static SecondaryItemList parse(Node elementNode, int depth) throws XmlException {
		SecondaryItemList l = new SecondaryItemList();
		boolean enabled = TimeStampNode.isEnabled();
		l.setNode(elementNode);
		
		l.setDepth(depth);
		
		NodeList nl = elementNode.getChildNodes();
		// With enabled true no child is parsed, though the node and depth are still set.
		for (int k = 0; k < nl.getLength() && !enabled; k++) {
			if (nl.item(k).getLocalName() == null) {
				continue;
			}
			String nodeName = nl.item(k).getLocalName();
			
			if (nodeName.equals(strings[3])) {
				SecondaryItem item = SecondaryItem.parse(nl.item(k), depth);
				l.elements.add(item);
			}
		}
		// The check looks at the raw child count, so one text node is enough to avoid the
		// exception.
		if (nl.getLength() == 0) {
			throw new XmlException(strings[2]);
		}
		return l;
	}
}
