/*
 * Models the signature element that names the digest algorithm as its text. A static block builds
 * a three-entry string table that gives the element name, the tag used by encodeXML and the decode
 * error message. decode accepts a DOM node whose local name equals the first entry. It keeps the
 * node's first child text as the value only when DataObject reports no session key; otherwise the
 * value is cleared.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Pole to określenie algorytmu zastosowanego przy wyliczaniu wartości skrótu.
 */
public class DigestAlgorithm extends SignatureElement {

	/**
	 * This is the first table entry, the same name that decode compares against.
	 */
	public static final String elementName;
    private static final String[] strings;
    static {
    	// decodes the packed string table
    	String[] decoded = new String[3];
    	int offset = 0;
    	String buffer = "";
    	int loops = buffer.length();
    	// This is the first chunk's length. After each chunk, the character that follows it gives
    	// the length of the next chunk.
    	char chunkLength = 0x000f;
    	int i = -1;
    	while (true) {
    		i++;
    		if (buffer.isEmpty()) {
    			break;
    		}
    		char[] tempChars = buffer.substring(i, i + chunkLength).toCharArray();
    		char operator;
    		int charAt = 0;
    		do {
    			// The key cycles through seven values by position, so positions 0 and 7 share a
    			// key. Each key is XORed with 0x54 before it is applied.
    			if (charAt % 7 == 0) {
    				operator = 0x0037;
    			} else if (charAt % 7 == 1) {
    				operator = 0x001d;
    			} else if (charAt % 7 == 2) {
    				operator = 0x000b;
    			} else if (charAt % 7 == 3) {
    				operator = 0x0033;
    			} else if (charAt % 7 == 4) {
    				operator = 0x0036;
    			} else if (charAt % 7 == 5) {
    				operator = 0x0074;
    			} else {
    				operator = 0x006b;
    			}
    			tempChars[charAt] = (char) (tempChars[charAt] ^ (0x0054 ^ operator));
    			charAt++;
    		} while (charAt < tempChars.length);
    		// Entries are interned, so they share instances with equal string constants.
    		decoded[offset++] = new String(tempChars).intern();
    		i += chunkLength;
    		if (i >= loops) {
    			break;
    		}
    		chunkLength = buffer.charAt(i);
    	}
    	strings = decoded;
    	elementName = strings[0];
	}

	public DigestAlgorithm() {		
    }
	
	public DigestAlgorithm(String value) {
		this.value = value;
	}
	
	public byte[] encodeXML(String namespace, String version) {
		// The stored value is serialized under the tag from entry 1, which may differ from
		// elementName.
		return serialize(strings[1], namespace, version);
	}

	public static DigestAlgorithm decode(Node nodeXML)
			throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		if (nodeXML.getLocalName().equals(strings[0])) {
			DigestAlgorithm digestAlgorithm = new DigestAlgorithm();
			digestAlgorithm.setNode(nodeXML);
			// The value is taken from the first child only. Any later children are ignored.
			Node node = nodeXML.getChildNodes().item(0);
			if (sessionKey != null || node != null) {
				String value = XmlTransformer.identity(node.getNodeValue());
				digestAlgorithm.setValue(value);
				if (sessionKey == null) {
					return digestAlgorithm;
				}
			}
			// This line is reached when a session key is set or there is no child node, so the
			// value is left null.
			digestAlgorithm.setValue(null);
			return digestAlgorithm;
		}
		// Any other local name is rejected with the message from entry 2.
		throw new XmlException(strings[2]);
	}
}
