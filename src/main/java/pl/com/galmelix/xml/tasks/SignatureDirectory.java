/*
 * Wraps a signature directory element of an XML document. A static block fills a string table
 * once, at class load. `decode` checks a DOM node's local name against an entry in that table,
 * then stores the node and the value of the node's first child passed through
 * `XmlTransformer.identity`. `encodeXML` passes the table's tag entry, the document name and the
 * content to the inherited `serialize`.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class SignatureDirectory extends SignatureElement {

	private static final String[] strings;

	public static final String encodingTag;

	static {
		// decode the string table: length-prefixed chunks, each char xor-ed with a position key
		String[] ss = new String[3];
		int count = 0;
		String s = "";
		int length = "".length();
		// Holds the first chunk's length; after each chunk, the char at the new position gives the
		// next chunk's length.
		char chunkLength = '/';
		int pos = -1;
		while (true) {
			pos++;
			if (s.isEmpty()) {
				break;
			}
			char[] cs = s.substring(pos, pos + chunkLength).toCharArray();
			int charCount = cs.length;
			int index = 0;
			do {
				// Index mod 7 picks one of seven constants, which is then xor-ed with 24; for
				// example, index 8 gives case 1, so the key is 56 ^ 24 = 32.
				cs[index] ^= 24 ^ switch (index % 7) {
				case 0: 
					yield 9;
				case 1: 
					yield 56;
				case 2: 
					yield 43;
				case 3: 
					yield 30;
				case 4: 
					yield 72;
				case 5:
					yield 110;
				default:
					yield 89;
				};
				index++;
			} while (index < charCount);

			ss[count++] = new String(cs).intern();
			if ((pos += chunkLength) < length) {
				chunkLength = s.charAt(pos);
				continue;
			}
			break;
		}

		strings = ss;
		// `encodeXML` reads this table entry.
		encodingTag = strings[2];
	}

	/**
	 * Encode string into byte array
	 * 
	 * @param content
	 * @return array of bytes
	 */
	public byte[] encodeXML(String documentName, String content) {
		return serialize(encodingTag, documentName, content);
	}

	public static SignatureDirectory decode(Node node) throws XmlException {
		if (!(node.getLocalName().equals(strings[1])))
			throw new XmlException(strings[0]);

		SignatureDirectory directory = new SignatureDirectory();
		directory.setNode(node);
		// Only the first child is read; with no child the value becomes empty, so it is always
		// set.
		Node fileNode = node.getChildNodes().item(0);
		if (fileNode != null) {
			String data = fileNode.getNodeValue();
			directory.setValue(XmlTransformer.identity(data));
		} else
			directory.setValue("");
		return directory;
	}
}
