/*
 * Builds a table of tag names once, at class load, and uses it to write this reference element and
 * to read one back from a DOM node. decode wraps the given element and passes each child whose
 * local name matches one of two table entries to URI.decode or Base64Binary.decode. It stores the
 * result on the new object. encode writes the element under rootElement, with the caller's prefix
 * and namespace.
 */
package pl.com.galmelix.xml.tasks.details;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.tasks.Base64Binary;
import pl.com.galmelix.xml.tasks.DataObject;
import pl.com.galmelix.xml.tasks.URI;

/**
 * Element Reference wskazuje dane przez URI albo przenosi je w postaci Base64.
 */

public class Reference extends DataObject {

	/**
	 * Taken from table entry 0 at class load; encode uses it as the element name.
	 */
	public static String rootElement;

	/**
	 * Entries are filled in order by the static block; decode reads child names and message parts
	 * from it by index.
	 */
	private static final String[] tagNames;

	static {
		String[] decoded = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 21;
		int offset = -1;
		int key = 68;
		boolean lastBlock = false;
		// dwa zaszyfrowane bloki; kazdy kolejny fragment poprzedzony jest znakiem z jego dlugoscia
		while (true) {
			offset++;
			if (packed.isEmpty()) {
				break;
			}
			char[] ch = packed.substring(offset, offset + partLength).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 114;
					break;
				case 1:
					mask = 49;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 15;
					break;
				case 4:
					mask = 125;
					break;
				case 5:
					mask = 66;
					break;
				default:
					mask = 116;
				}
				// Each character is XORed with key ^ mask, and the mask cycles through seven
				// values by position: index 9 takes the case 2 mask, since 9 % 7 = 2.
				ch[i] = (char) (ch[i] ^ (key ^ mask));
				i++;
			} while (i < ch.length);
			decoded[count++] = new String(ch).intern();
			offset += partLength;
			if (offset < packedLength) {
				// After each part, the next character holds the following part's length; offset++
				// at the top of the loop steps past it.
				partLength = packed.charAt(offset);
				continue;
			}
			if (lastBlock)
				break;
			// Once the first block is used up, the second one is read with its own length and key,
			// and lastBlock ends the loop after it.
			packed = "";
			packedLength = packed.length();
			partLength = 5;
			offset = -1;
			key = 80;
			lastBlock = true;
		}
		tagNames = decoded;
		rootElement = tagNames[0];
	}

	public byte[] encode(String prefix, String uri) {
		return encodeXML(rootElement, prefix, uri);
	}

	public static Reference decode(Node elem) throws Exception {

		AbstractXmlNode[] fa = XmlTask.getNodes();

		Reference sa = new Reference();
		sa.setNode(elem);

		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Children are scanned only when XmlTask.getNodes() returns null.
			if (fa != null)
				break;
			String lname = nodes.item(i).getLocalName();
			if (lname != null) {
				if (lname.equals(tagNames[4])) {
					sa.setURI(URI.decode(nodes.item(i)));
				} else if (nodes.item(i).getLocalName().equals(tagNames[1])) {
					sa.setBase64Binary(Base64Binary.decode(nodes.item(i)));
				}
			}
		}

		// Runs after the loop and checks only whether the element had any child nodes. An element
		// with children but none that match still returns an object with nothing set.
		if (nodes.getLength() == 0) {
			throw new Exception(tagNames[2] + Reference.rootElement + tagNames[3]);
		}

		return sa;

	}
}
