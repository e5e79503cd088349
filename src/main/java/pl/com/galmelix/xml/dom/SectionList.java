/*
 * Holds a list of Section elements with XML parsing and serialization. parse collects a Section
 * from each child of a DOM node that carries the section name and fails on a childless node.
 * serialize writes the enclosing tag around the sections' bytes. All four tag and message strings
 * both methods use come from a private table that the static initializer decodes from two blocks,
 * each with its own key.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class SectionList extends ElementList<Section> {
	public static final String	tagName;
	static {
		// decodes the string table: each chunk is xored with a key and a
		// position-dependent mask, the next chunk length follows each chunk
		String[] unscrambledStrings = new String[4];
		// count is shared by both blocks, so strings from the second block land after those from
		// the first, and the four-entry array bounds their total.
		int count = 0;
		String s = "";
		int length = s.length();
		char unscrambled = '\27';
		int key = 59;
		boolean lastPart = false;
		int i = -1;
		while (true) {
			if (s.isEmpty()) {
				break;
			}
			// With the initial length of 23, the first chunk is indexes 0 to 22, and the character
			// at 23 sets the next chunk's length.
			char[] q = s.substring(++i, i + unscrambled).toCharArray();
			int k = 0;
			do {
				q[k] = (char) (q[k] ^ (key ^ (k % 7 == 0 ? 116 : k % 7 == 1 ? 22 : k % 7 == 2 ? 40 : k % 7 == 3 ? 90 : k % 7 == 4 ? 58 : k % 7 == 5 ? 63 : 108)));
				k++;
			} while (k < q.length);
			unscrambledStrings[count++] = new String(q).intern();
			// While data remains, the loop reads the next length and keeps decoding in the current
			// block. Otherwise it falls through to switch blocks or stop.
			if ((i += unscrambled) < length) {
				unscrambled = s.charAt(i);
				continue;
			}
			if (lastPart)
				break;
			// continue with the second encoded block
			s = "";
			length = s.length();
			unscrambled = '\26';
			key = 43;
			lastPart = true;
			// Starting i at -1 makes the next pre-increment begin the second block at index 0.
			i = -1;
		}
		strings = unscrambledStrings;
		tagName = SectionList.strings[0];
	}
	private static final String[]	strings;
	public SectionList() {
		super(new Section());
	}
	public byte[] serialize(String namespace, String encoding, String lineStart) {
		XmlWriter fw = new XmlWriter(encoding, lineStart);
		fw.writeStartTag(namespace + strings[3], newLine);
		for (int i = 0; i < elements.size(); i++) {
			Section element = elements.get(i);
			fw.writeRawBytes(element.serialize(namespace, encoding + "",
				lineStart));
		}
		// The list is closed with the name that tagName also holds, prefixed by the namespace.
		fw.writeElement(namespace + strings[0]);
		return fw.toByteArray();
	}
	public static SectionList parse(Node n, int indent) throws XmlException {
		SectionList file = new SectionList();
		file.setNode(n);
		file.setIndent(indent);
		NodeList children = n.getChildNodes();
		// Each matching child is parsed at the same indent as the list itself, so sections do not
		// carry a deeper indent.
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getLocalName() != null
					&& children.item(i).getLocalName().equals(strings[2])) {
				Node node = children.item(i);
				file.elements.add(Section.parse(node, indent));
			}
		}
		// Only a node with zero child nodes of any kind throws. A node whose children all have
		// other names yields an empty SectionList instead.
		if (children.getLength() == 0)
			throw new XmlException(strings[1]);
		return file;
	}
}
