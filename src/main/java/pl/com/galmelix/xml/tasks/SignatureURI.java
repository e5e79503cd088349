/*
 * Represents a single text-valued signature element built the same way as other simple elements.
 * decode accepts a node only when its local name matches a table entry, copying the node and its
 * first child's text into a new instance, and encodeXML serializes the instance under
 * ELEMENT_NAME. The text is kept only when DataObject.getSessionKey() returns null.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class SignatureURI extends SignatureElement {

	public final static String ELEMENT_NAME;
	
	private final static String[] DECODED_STRINGS;
	
	public byte[] encodeXML(String options, String decoration) {
		return serialize(ELEMENT_NAME, options, decoration);
	}
	
	public static SignatureURI decode(Node element) throws Exception {
		String sessionKey = DataObject.getSessionKey();
		// Only table entry 2 is accepted here, entry 1 is the exception message, and entry 0 is
		// the ELEMENT_NAME used for encoding.
		if(element.getLocalName().equals(DECODED_STRINGS[2])) {
			SignatureURI simpleData = new SignatureURI();
			simpleData.setNode(element);
			Node text = element.getChildNodes().item(0);
			// A missing first child and a non-null session key both give an empty value instead of
			// an error.
			if(sessionKey == null && text != null) simpleData.setValue(XmlTransformer.identity(text.getNodeValue()));
			else simpleData.setValue("");
			return simpleData;
		}
		else throw new Exception(DECODED_STRINGS[1]);
	}
	
	
	
	static{
		// unpacks the string table: each chunk is XOR-masked and prefixed by its length
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 12;
		int position = -1;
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
					case 0: key = 108; break;
					case 1: key = 93; break;
					case 2: key = 8; break;
					case 3: key = 44; break;
					case 4: key = 116; break;
					case 5: key = 46; break;
					default: key = 85; break;
				}
				// Each char is XORed with 100 ^ key, where key repeats every seven positions.
				chars[index] = (char) (chars[index] ^ (100 ^ key));
				index++;
			} while(index < chars.length);
			decoded[count++] = new String(chars).intern();
			// When chars remain, the one at the new position gives the next chunk's length and is
			// skipped by the position++ at the loop's top.
			if((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			break;
		}
		DECODED_STRINGS = decoded;
		ELEMENT_NAME = DECODED_STRINGS[0];
	}

}
