package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class OCSPVersion extends SignatureElement {

	public static final String tagName;
	
	
	public OCSPVersion() {
		
	}
	
	public OCSPVersion(String value) {
		this.value = value;
	}
	
	public byte[] encodeXML(String nsPrefix, String nsUri) {
		return serialize(strings[0], nsPrefix, nsUri);
	}
	
	public static OCSPVersion decode(Node node) throws XmlException{
		boolean _exportable = DataObject.getSessionKey() != null ? true : false;
		if(!node.getLocalName().equals(strings[1]))
			throw new XmlException(strings[2]);
		OCSPVersion o = new OCSPVersion();
		o.setNode(node);
		Node item = node.getChildNodes().item(0);
		if(item == null || _exportable) {
			o.setValue("");
		} else {
			o.setValue(XmlTransformer.identity(item.getNodeValue()));
		}
		return o;
	}

	private static final String[] strings;

	// decodes the class's string constants from length-prefixed chunks
	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000b';
		int pos = -1;
		int seed = 54;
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
					key = 28;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 25;
					break;
				case 3:
					key = 64;
					break;
				case 4:
					key = 23;
					break;
				case 5:
					key = 117;
					break;
				default:
					key = 64;
					break;
				}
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
