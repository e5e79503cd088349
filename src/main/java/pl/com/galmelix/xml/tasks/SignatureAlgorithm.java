/*
 * Models the signature algorithm element as one text value, built from a string or read from a DOM
 * node by decode, and written out through the inherited serialize. The static string table filled
 * at class load gives the name decode accepts (also published as elementName), the exception
 * message for a mismatch, and the name passed to serialize. Unlike SMIMEForm, a missing text child
 * or a set session key leaves the value null rather than empty.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class SignatureAlgorithm extends SignatureElement {
	
	private static final String[] strings;
	
	
		public static final String elementName;
		static {
		// XOR-decodes the string table; every segment after the first starts with its length
		String[] decArray = new String[3];
		int arrayIndex = 0;
		String text = "";
		int textLength = text.length();
		char delimChar = '/';
		int offset = -1;
		int key = 28;
		while (true) {
			offset++;
			if (text.isEmpty()) {
				break;
			}
			char[] symbols = text.substring(offset, offset + delimChar).toCharArray();
			int symbolsLength = symbols.length;
			int j = 0;
			do {
				symbols[j] = (char) (symbols[j] ^ (key ^ (j % 7 == 0 ? 7 : j % 7 == 1 ? 92 : j % 7 == 2 ? 19 : j % 7 == 3 ? 118 : j % 7 == 4 ? 63 : j % 7 == 5 ? 91 : 4)));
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
		
		elementName = strings[1];
		}
	
	
	public SignatureAlgorithm() {
	}

	
	public SignatureAlgorithm(String data) {
		this.value = data;
	}
	
	
	public byte[] encodeXML(String prefix, String namespace) {
		return serialize(strings[2], prefix, namespace);
	}
	
	
	public static SignatureAlgorithm decode(Node node) throws XmlException {
		
		boolean decode = DataObject.getSessionKey() == null;
		
		SignatureAlgorithm result;
		try {
			// getLocalName is null for nodes built without namespace awareness, so the node must
			// come from a namespace-aware DOM.
			if (!node.getLocalName().equals(strings[1]))
				throw new XmlException(strings[0]);
			
			result = new SignatureAlgorithm();
			result.setNode(node);
			Node text = node.getChildNodes().item(0);
			
			if (text == null) {
				result.setValue(null);
			} else {
				String value = XmlTransformer.identity(text.getNodeValue());
				result.setValue(value);
				// When a session key is set the parsed text is discarded, so callers see null
				// exactly as for an element with no text.
				if (!decode)
					result.setValue(null);
			}
			
		} catch (XmlException e1) {
			throw e1;
		}
		return result;
	}
}
