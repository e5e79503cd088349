/*
 * Models an element that wraps either a URI or a Base64Binary child. decode scans the DOM children
 * and stores the first matching child, decoded, through the inherited setters, and encodeXML hands
 * table entry 4 to the inherited encodeXML. Children are scanned only while getSessionKey()
 * returns null. An element with no children is rejected, but one whose children match neither name
 * is returned with no content. DECODED_STRINGS is filled from two packed parts during class
 * initialization.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class SignatureToCreate extends DataObject {

	public final static String ELEMENT_NAME;
	
	private final static String[] DECODED_STRINGS;
	
	public byte[] encodeXML(String options, String decoration) {
		return encodeXML(DECODED_STRINGS[4], options, decoration);
	}
	
	public static SignatureToCreate decode(Node element) throws XmlException {
		SignatureToCreate instance = new SignatureToCreate();
		instance.setNode(element);
		String sessionKey = getSessionKey();
		NodeList children = element.getChildNodes();
		// only the first URI or Base64Binary child is taken
		for(int i = 0; sessionKey == null && i < children.getLength(); i++) {
			String lName = children.item(i).getLocalName();
			if(lName == null) continue;
			if(lName.equals(DECODED_STRINGS[3])) {
				// Table entry 3 selects the URI child and entry 1 the Base64Binary child.
				instance.setURI(URI.decode(children.item(i)));
				break;
			}
			if(lName.equals(DECODED_STRINGS[1])) {
				instance.setBase64Binary(Base64Binary.decode(children.item(i)));
				break;
			}
		}
		// This runs after the scan, so an empty element throws whatever the session key is.
		if(children.getLength() == 0) throw new XmlException(DECODED_STRINGS[0]);
		return instance;
	}
	

	static{
		// unpacks the string table from two packed parts: each chunk is XOR-masked and prefixed by its length
		String[] decoded = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 46;
		int position = -1;
		int mask = 121;
		boolean secondPart = false;
		while(true) {
			position++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch(index % 7) {
					case 0: key = 65; break;
					case 1: key = 79; break;
					case 2: key = 35; break;
					case 3: key = 101; break;
					case 4: key = 34; break;
					case 5: key = 94; break;
					default: key = 1; break;
				}
				// The seven-step key cycle is shared by both parts; only mask changes, from 121 to
				// 67.
				chars[index] = (char) (chars[index] ^ (mask ^ key));
				index++;
			} while(index < chars.length);
			decoded[count++] = new String(chars).intern();
			if((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			// Once the first part is used up, the loop restarts a single time on the second part
			// with a first-chunk length of 3, and the entries it decodes go on filling the same
			// array.
			if(secondPart) break;
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = 3;
			position = -1;
			mask = 67;
		}
		DECODED_STRINGS = decoded;
		ELEMENT_NAME = DECODED_STRINGS[2];
	}

}
