/*
 * Keeps an ordered list of Header elements and maps it to and from XML. parse reads the matching
 * children of a DOM node into Header objects, and serialize emits an enclosing tag around each
 * header's own serialized bytes. The private name table used by both methods, and the public
 * tagName taken from it, are set once in the static initializer when the class loads.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class HeaderList extends ElementList<Header> {
	public static final String	tagName;
	static {
		// decodes the string table: each chunk is xored with a key and a
		// position-dependent mask, the next chunk length follows each chunk
		String[] unscrambledStrings = new String[3];
		// count indexes the next slot of a three-entry table, so the encoded data must hold at
		// most three chunks.
		int count = 0;
		String s = "";
		int length = s.length();
		char unscrambled = '\10';
		int i = -1;
		while (true) {
			if (s.isEmpty()) {
				break;
			}
			// The pre-increment fixes the start before the end is computed: with the initial
			// length of 8 the first chunk is indexes 0 to 7, and index 8 holds the next chunk's
			// length.
			char[] q = s.substring(++i, i + unscrambled).toCharArray();
			int k = 0;
			do {
				q[k] = (char) (q[k] ^ (119 ^ (k % 7 == 0 ? 116 : k % 7 == 1 ? 103 : k % 7 == 2 ? 4 : k % 7 == 3 ? 34 : k % 7 == 4 ? 31 : k % 7 == 5 ? 88 : 101)));
				k++;
			} while (k < q.length);
			unscrambledStrings[count++] = new String(q).intern();
			// Decoding stops once i passes the end of the data, so the last chunk carries no
			// trailing length.
			if ((i += unscrambled) >= length)
				break;
			unscrambled = s.charAt(i);
		}
		strings = unscrambledStrings;
		// This uses a qualified read because strings is declared textually later in the class.
		tagName = HeaderList.strings[0];
	}
	private static final String[]	strings;
	public HeaderList() {
		super(new Header());
	}
	public byte[] serialize(String namespace, String encoding, String lineStart) {
		XmlWriter fw = new XmlWriter(encoding, lineStart);
		fw.writeStartTag(namespace + strings[2], newLine);
		// The children are written in list order, so the output follows insertion or parse order.
		for (int i = 0; i < elements.size(); i++) {
			Header element = elements.get(i);
			fw.writeRawBytes(element.serialize(namespace, encoding + "",
				lineStart));
		}
		fw.writeElement(namespace + strings[0]);
		return fw.toByteArray();
	}
	public static HeaderList parse(Node n, int indent) throws XmlException {
		HeaderList file = new HeaderList();
		file.setNode(n);
		file.setIndent(indent);
		NodeList children = n.getChildNodes();
		// Only element children whose local name matches are parsed, and each one is parsed at the
		// list's own indent. Nodes with a null local name, such as text, are skipped.
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getLocalName() != null
					&& children.item(i).getLocalName().equals(strings[1])) {
				Node node = children.item(i);
				// This appends straight to the inherited elements list instead of going through
				// addElement.
				file.elements.add(Header.parse(node, indent));
			}
		}
		return file;
	}
}
