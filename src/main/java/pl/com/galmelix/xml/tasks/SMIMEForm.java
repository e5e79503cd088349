/*
 * Models a signature element holding one text value, built either from a string or by reading a
 * DOM node through decode, and written back out through the inherited serialize. A static string
 * table filled once at class load supplies the name used for output, the local name decode accepts
 * and the message for a mismatch. decode checks the session key in DataObject and copies the
 * node's text only when no session key is set.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class SMIMEForm extends SignatureElement {
	
	private static final String[] strings;
	
	
		public static final String elementName;
		static {
		// XOR-decodes the string table; every segment after the first starts with its length
		String[] decArray = new String[3];
		int arrayIndex = 0;
		String text = "";
		int textLength = text.length();
		char delimChar = '\t';
		int offset = -1;
		int key = 37;
		while (true) {
			offset++;
			if (text.isEmpty()) {
				break;
			}
			char[] symbols = text.substring(offset, offset + delimChar).toCharArray();
			int symbolsLength = symbols.length;
			int j = 0;
			do {
				symbols[j] = (char) (symbols[j] ^ (key ^ (j % 7 == 0 ? 125 : j % 7 == 1 ? 71 : j % 7 == 2 ? 1 : j % 7 == 3 ? 48 : j % 7 == 4 ? 83 : j % 7 == 5 ? 24 : 55)));
				j += 1;
			} while (j < symbolsLength);
			String decString = new String(symbols).intern();
			decArray[arrayIndex++] = decString;
			offset += delimChar;
			if (offset >= textLength)
				break;
			delimChar = text.charAt(offset);
		}
		strings = decArray;
		
		elementName = strings[0];
		}
	
	
	
	
	public byte[] encodeXML(String prefix, String namespace) {
		return serialize(strings[0], prefix, namespace);
	}
	
	
	public SMIMEForm(String data) {
		this.value = data;
	}
	
	
	public SMIMEForm() {
		
	}
	
	public static SMIMEForm decode(Node node) throws XmlException {
		
		// decode is true only while DataObject holds no session key; with a key set, the value is
		// forced to the empty string below.
		boolean decode = DataObject.getSessionKey() == null;
		
		SMIMEForm result;
		try {
			if (!node.getLocalName().equals(strings[1]))
				throw new XmlException(strings[2]);
			
			result = new SMIMEForm();
			result.setNode(node);
			// Only the first child is read, and item(0) yields null when the node has no children,
			// which the check below turns into an empty value.
			Node text = node.getChildNodes().item(0);
			
			if (decode && text != null) {
				String value = XmlTransformer.identity(text.getNodeValue());
				result.setValue(value);
			} else {
				result.setValue("");
			}
			
		} catch (XmlException e) {
			throw e;
		}
		return result;
	}
}
