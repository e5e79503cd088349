package pl.com.galmelix.xml.tasks;

import java.math.BigInteger;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class Serial extends SignatureElement {
	
	private static final String[] strings;
	
	
		public static final String elementName;
		
		public static boolean hexFormat;
		
		static {
		// XOR-decodes the string table in two passes; every segment after the first of a pass starts with its length
		String[] decArray = new String[4];
		int arrayIndex = 0;
		String text = "";
		int textLength = text.length();
		char delimChar = '\u0006';
		int offset = -1;
		int key = 17;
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
				symbols[j] = (char) (symbols[j] ^ (key ^ (j % 7 == 0 ? 66 : j % 7 == 1 ? 90 : j % 7 == 2 ? 66 : j % 7 == 3 ? 126 : j % 7 == 4 ? 29 : j % 7 == 5 ? 3 : 95)));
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
			delimChar = '#';
			offset = -1;
			key = 97;
		}
		strings = decArray;
		
		elementName = strings[0];
		
		hexFormat = false;
		}
	
	
	
	public Serial(String value) {
		setValue(value);
	}
	
	
	@Override
	public void setValue(String value) {
		
		boolean decode = DataObject.getSessionKey() == null;
		
		if (hexFormat) {
			if (decode) {
				this.value = value.matches(strings[3]) ? new BigInteger(value).toString(16) : value;
			}
			else {
				this.value = value;
			}
		}
		else {
			this.value = value;
		}
	}
	
	
	public byte[] encodeXML(String prefix, String namespace) {
		return serialize(strings[1], prefix, namespace);
	}
	
	
	public Serial() {
		
	}
	
	
	public static Serial decode(Node node) throws XmlException {
		
		boolean decode = DataObject.getSessionKey() == null;
		
		Serial result;
		try {
			if (!node.getLocalName().equals(strings[0]))
				throw new XmlException(strings[2]);
			
			result = new Serial();
			result.setNode(node);
			Node text = node.getChildNodes().item(0);
			
			if (decode && text != null) {
				String value = XmlTransformer.identity(text.getNodeValue());
				result.setValue(value);
			}
			else {
				result.setValue("");
			}
			
		} catch (XmlException e) {
			throw e;
		}
		return result;
	}
}
