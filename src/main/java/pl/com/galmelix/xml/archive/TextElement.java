/*
 * Builds a TextElement holding the text of a DOM element, but only when the node's local name
 * matches a key decoded in the static initializer; any other name raises an XmlException. The key
 * table and the public tag name are filled once at class load by unpack, which splits a packed
 * string into chunks, and decode, which XORs each chunk.
 */
package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

public class TextElement {
	public static final String TAG_NAME;
	private String text = null;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public static TextElement fromNode(Node node) throws Exception {
		if (node.getLocalName().equals(keys[0])) {
			final TextElement res = new TextElement();
			// getTextContent joins the text of all descendant text nodes, so nested markup is
			// flattened into one string.
			res.setText(node.getTextContent());
			return res;
		}
		throw new XmlException(keys[1]);
	}

    private static final String[] keys;
    
    // Strings are kept encoded and decoded once when the class is loaded.
    static {
    	String[] values = new String[3];
    	unpack("", 8, 110, values, 0);
    	keys = values;
    	TAG_NAME = keys[2];
    }

    // Decodes the length-prefixed chunks of a packed string into the array, returns the new count.
    private static int unpack(String packed, int firstLength, int key, String[] into, int count) {
    	int chunkLength = firstLength;
    	int pos = 0;
    	while (true) {
    		if (packed.isEmpty()) {
    			return count;
    		}
    		into[count++] = decode(packed.substring(pos, pos + chunkLength), key);
    		pos += chunkLength;
    		if (pos >= packed.length())
    			return count;
    		chunkLength = packed.charAt(pos);
    		pos++;
    	}
    }

    private static String decode(String chunk, int key) {
    	final int[] mask = { 1, 97, 87, 72, 55, 37, 96 };
    	char[] chars = chunk.toCharArray();
    	int i = 0;
    	while (i < chars.length) {
    		// Each char is XORed with key ^ mask[i % 7], so the pattern repeats every seven chars;
    		// with key 110 the first char uses 110 ^ 1 = 111.
    		chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
    		i++;
    	}
    	return new String(chars).intern();
    }
	
}
