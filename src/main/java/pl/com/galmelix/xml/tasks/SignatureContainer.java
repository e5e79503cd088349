package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class SignatureContainer extends DataObject {

	private static final String[] strings;
	
	
		public static final String elementName;
		static {
		// XOR-decodes the string table in two passes; every segment after the first of a pass starts with its length
		String[] decArray = new String[5];
		int arrayIndex = 0;
		String text = "";
		int textLength = text.length();
		char delimChar = '\u0003';
		int offset = -1;
		int key = 39;
		boolean secondPass = false;
		while (true) {
			offset++;
			if (text.isEmpty()) {
				break;
			}
			char[] symbols = text.substring(offset, offset + delimChar).toCharArray();
			int symbolsLength = symbols.length;
			int j = 0;
			do {
				symbols[j] = (char) (symbols[j] ^ (key ^ (j % 7 == 0 ? 8 : j % 7 == 1 ? 81 : j % 7 == 2 ? 21 : j % 7 == 3 ? 11 : j % 7 == 4 ? 68 : j % 7 == 5 ? 44 : 103)));
				j += 1;
			} while (j < symbolsLength);
			String decString = new String(symbols).intern();
			decArray[arrayIndex++] = decString;
			offset += delimChar;
			if (offset < textLength) {
				delimChar = text.charAt(offset);
				continue;
			}
			if (secondPass)
				break;
			secondPass = true;
			text = "";
			textLength = text.length();
			delimChar = '\u0012';
			offset = -1;
			key = 8;
		}
		strings = decArray;
		
		elementName = strings[1];
		}
	
	
	public byte[] encodeXML(String prefix, String namespace) {
		return encodeXML(strings[3], prefix, namespace);
	}
	
	
	public static SignatureContainer decode(Node node) throws XmlException {
		
		boolean decode = DataObject.getSessionKey() == null;
		
		SignatureContainer result = new SignatureContainer();
		result.setNode(node);
		NodeList childNodes = node.getChildNodes();
		
		// only the first recognised child element is read
		for (int i = 0; decode && i < childNodes.getLength(); i++) {
			String localName = childNodes.item(i).getLocalName();
			
			if (localName != null) {
				
				if (localName.equals(strings[0])) {
					URI uri = URI.decode(childNodes.item(i));
					
					result.setURI(uri);
					break;
				}
				
				else if (localName.equals(strings[2])) {
					Base64Binary binary = Base64Binary.decode(childNodes.item(i));

					result.setBase64Binary(binary);
					break;
				}
			}
		}
		if (childNodes.getLength() == 0)
			throw new XmlException(strings[4]);
		
		return result;
	}
}
