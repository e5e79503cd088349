/*
 * Holds one text value for a single element: decode checks the node's local name, copies the text
 * of its first child through XmlTransformer.identity and stores it, and encodeXML passes that
 * value to the inherited serialize. When DataObject.getSessionKey() is non-null, decode stores an
 * empty string instead.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class Page extends SignatureElement {

	public static final String tagName;
	
	public Page() {
		super();
	}
	
	public Page(String value) {
		this.value = value;
	}

	public byte[] encodeXML(String nsPrefix, String nsUrl) {
		return serialize(strings[2], nsPrefix, nsUrl);
	}
	
	public static Page decode(Node node) throws XmlException {
		boolean _exportable = DataObject.getSessionKey() != null ? true : false;
		// The name must equal strings[1], which is also tagName, while encodeXML writes under
		// strings[2]; on a mismatch the exception carries strings[0].
		if(!node.getLocalName().equals(strings[1]))
			throw new XmlException(strings[0]);
		
		Page page = new Page();
		page.setNode(node);
		// pobieranie wartości
		Node item = node.getChildNodes().item(0);
		// Only the first child is read, so text split over several nodes keeps just its first
		// part; an element with no children yields an empty string.
		if(item == null || _exportable) {
			page.setValue("");
		} else {
			page.setValue(XmlTransformer.identity(item.getNodeValue()));
		}
		return page;
	}

	private static final String[] strings;

	// decodes the class's string constants from length-prefixed chunks
	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '!';
		int pos = -1;
		int seed = 56;
		while(true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int key;
				switch(k % 7) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 72;
					break;
				case 4:
					key = 21;
					break;
				case 5:
					key = 122;
					break;
				default:
					key = 46;
					break;
				}
				// Each char is XORed with seed ^ key, key cycling through seven values by position
				// k % 7.
				chars[k] = (char) (chars[k] ^ (seed ^ key));
				k++;
			} while(k < chars.length);
			decoded[count++] = new String(chars).intern();
			if((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
			} else {
				break;
			}
		}
		strings = decoded;
		tagName = strings[1];
	}
}
