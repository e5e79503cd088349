/*
 * Holds the transform part of a data object being signed and rebuilds it from a DOM node. A static
 * block fills a string table through decodeStrings, and the namespace, encodeXML and decode read
 * their names and messages from it by index. decode scans the child elements and keeps only the
 * first URI or Base64Binary match.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

/**
 * 
 *         Prezentuje wyrazenie przeksztalcen dla obiektu w procesie podpisywania
 */

public class XMLDSigTransforms extends DataObject {

	public static final String namespace;
	private static final String[] strings;

	static {
		String[] t = new String[5];
		// The second call starts writing at the index the first call returned, so both chunks fill
		// one table.
		int n = decodeStrings("", '\u0011', 109, t, 0);
		decodeStrings("", '\u0011', 103, t, n);
		strings = t;
		namespace = strings[3];
	}

	// Odczytuje zakodowana tablice napisow; kazdy fragment poprzedza znak z jego dlugoscia
	private static int decodeStrings(String blob, char len, int key, String[] out, int n) {
		int pos = -1;
		while (pos < blob.length()) {
			pos++;
			if (blob.isEmpty()) {
				break;
			}
			char[] z = blob.substring(pos, pos + len).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 75;
					break;
				case 2:
					mask = 45;
					break;
				case 3:
					mask = 59;
					break;
				case 4:
					mask = 29;
					break;
				case 5:
					mask = 105;
					break;
				default:
					mask = 64;
					break;
				}
				// Each char is XORed with the key combined with a mask that repeats every seven
				// positions.
				z[k] = (char) (z[k] ^ (key ^ mask));
				k++;
			} while (k < z.length);
			out[n++] = new String(z).intern();
			pos += len;
			// The char after each chunk gives the length of the next chunk.
			if (pos < blob.length()) {
				len = blob.charAt(pos);
			}
		}
		return n;
	}

    public byte[] encodeXML(String encoding, String indent) {
        return encodeXML(strings[0], encoding, indent);
    }

	public static XMLDSigTransforms decode(Node node) throws XmlException {
		XMLDSigTransforms it = new XMLDSigTransforms();
		it.setNode(node);

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			String localName = nl.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(strings[4])) {
				URI uri = URI.decode(nl.item(i));
				it.setURI(uri);
				// Stops at the first matching child, so any later URI or Base64Binary siblings are
				// ignored.
				break;
			} else if (nl.item(i).getLocalName().equals(strings[2])) {
				Base64Binary b64 = Base64Binary.decode(nl.item(i));
				it.setBase64Binary(b64);
				break;
			}
		}
		// Throws only when the node has no children at all; children with no matching name still
		// yield an object with neither value set.
		if (nl.getLength() == 0) {
			throw new XmlException(strings[1]);
		}
		return it;

	}
}
