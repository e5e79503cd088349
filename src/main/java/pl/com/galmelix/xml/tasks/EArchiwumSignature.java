/*
 * Decodes an electronic signature element into a DataObject subclass. Only the first child whose
 * local name equals the table's first entry is read, and it is decoded as a URI. The four-entry
 * string table is built in two parts, and the second part uses a different mask. When DataObject
 * reports a session key, the child search is skipped, but the node is still recorded and still
 * checked for children.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

/**
 * Podpis elektroniczny.
 */
public class EArchiwumSignature extends DataObject {

	public static final String elementName;
    private static final String[] strings;
    static {
    	// decodes the packed string table, stored in two parts
    	String[] decoded = new String[4];
    	int offset = 0;
    	String buffer = "";
    	int loops = buffer.length();
    	char chunkLength = 0x0003;
    	int i = -1;
    	// The mask is combined with the cycling key. It starts at 0x23 and becomes 0x13 for the
    	// second buffer, so the same characters decode differently in each part.
    	int mask = 0x0023;
    	boolean lastPart = false;
    	while (true) {
    		i++;
    		if (buffer.isEmpty()) {
    			break;
    		}
    		char[] tempChars = buffer.substring(i, i + chunkLength).toCharArray();
    		char operator;
    		int charAt = 0;
    		do {
    			if (charAt % 7 == 0) {
    				operator = 0x007b;
    			} else if (charAt % 7 == 1) {
    				operator = 0x005d;
    			} else if (charAt % 7 == 2) {
    				operator = 0x004c;
    			} else if (charAt % 7 == 3) {
    				operator = 0x0074;
    			} else if (charAt % 7 == 4) {
    				operator = 0x002f;
    			} else if (charAt % 7 == 5) {
    				operator = 0x0053;
    			} else {
    				operator = 0x0075;
    			}
    			tempChars[charAt] = (char) (tempChars[charAt] ^ (mask ^ operator));
    			charAt++;
    		} while (charAt < tempChars.length);
    		decoded[offset++] = new String(tempChars).intern();
    		i += chunkLength;
    		if (i < loops) {
    			chunkLength = buffer.charAt(i);
    			continue;
    		}
    		if (lastPart) {
    			break;
    		}
    		lastPart = true;
    		buffer = "";
    		loops = buffer.length();
    		// The second buffer's first chunk is nine characters long.
    		chunkLength = 0x0009;
    		mask = 0x0013;
    		i = -1;
    	}
    	strings = decoded;
    	elementName = strings[1];
	}

	public byte[] encodeXML(String namespace, String version) {
		// The element is serialized under the tag from entry 2, not under elementName.
		return encodeXML(strings[2], namespace, version);
	}

	public static EArchiwumSignature decode(Node nodeXML)
			throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		EArchiwumSignature obj = new EArchiwumSignature();
		obj.setNode(nodeXML);
		NodeList nodes = nodeXML.getChildNodes();
		// a non-null session key skips reading the child elements
		if (sessionKey == null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				String localName = nodes.item(i).getLocalName();
				if (localName != null && localName.equals(strings[0])) {
					URI uri = URI.decode(nodes.item(i));
					obj.setURI(uri);
					// Only the first matching URI element is used, and any later ones are ignored.
					break;
				}
			}
		}
		// An element with no child nodes is rejected with entry 3, even when no URI was needed.
		if (nodes.getLength() == 0) {
			throw new XmlException(strings[3]);
		}
		return obj;
	}
}
