/*
 * Represents a list of Item elements read from and written to XML. parse turns each matching child
 * of a DOM node into an Item and rejects a node that has no children at all. serialize surrounds
 * the items' serialized bytes with an enclosing tag. Four names shared by both methods come from a
 * table decoded in two blocks by the static initializer, and tagName is one of those entries.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class ItemList extends ElementList<Item> {
	public static final String	tagName;
	static {
		// decodes the string table: each chunk is xored with a key and a
		// position-dependent mask, the next chunk length follows each chunk
		String[] unscrambledStrings = new String[4];
		// count keeps running across both encoded blocks, so the second block's strings fill the
		// slots after the first block's. Together the blocks must yield no more than four chunks.
		int count = 0;
		String s = "";
		int length = s.length();
		char unscrambled = '\3';
		int key = 97;
		boolean lastPart = false;
		int i = -1;
		while (true) {
			if (s.isEmpty()) {
				break;
			}
			// With the first length of 3 the chunk covers indexes 0 to 2, and index 3 holds the
			// next length.
			char[] q = s.substring(++i, i + unscrambled).toCharArray();
			int k = 0;
			do {
				q[k] = (char) (q[k] ^ (key ^ (k % 7 == 0 ? 40 : k % 7 == 1 ? 76 : k % 7 == 2 ? 58 : k % 7 == 3 ? 113 : k % 7 == 4 ? 82 : k % 7 == 5 ? 7 : 108)));
				k++;
			} while (k < q.length);
			unscrambledStrings[count++] = new String(q).intern();
			if ((i += unscrambled) < length) {
				unscrambled = s.charAt(i);
				continue;
			}
			// lastPart makes the switch to the second block happen only once, and the loop ends
			// after that block is consumed.
			if (lastPart)
				break;
			// continue with the second encoded block
			s = "";
			length = s.length();
			unscrambled = '\52';
			key = 78;
			// Resetting i to -1 lets the pre-increment start the second block at index 0 with its
			// own length and key.
			lastPart = true;
			i = -1;
		}
		strings = unscrambledStrings;
		tagName = ItemList.strings[1];
	}
	private static final String[]	strings;
	public ItemList() {
		super(new Item());
	}
	public byte[] serialize(String namespace, String encoding, String lineStart) {
		XmlWriter fw = new XmlWriter(encoding, lineStart);
		// The opening tag and the closing writeElement call take different table entries, and each
		// entry is prefixed with the same namespace.
		fw.writeStartTag(namespace + strings[3], newLine);
		for (int i = 0; i < elements.size(); i++) {
			Item element = elements.get(i);
			fw.writeRawBytes(element.serialize(namespace, encoding + "",
				lineStart));
		}
		fw.writeElement(namespace + strings[1]);
		return fw.toByteArray();
	}
	public static ItemList parse(Node n, int indent) throws XmlException {
		ItemList file = new ItemList();
		file.setNode(n);
		file.setIndent(indent);
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getLocalName() != null
					&& children.item(i).getLocalName().equals(strings[0])) {
				Node node = children.item(i);
				file.elements.add(Item.parse(node, indent));
			}
		}
		// This test counts every child node, text included, so a node holding only whitespace
		// passes. It then returns an empty list if no child has the item name, and only a node
		// with no children at all throws.
		if (children.getLength() == 0)
			throw new XmlException(strings[2]);
		return file;
	}
}
