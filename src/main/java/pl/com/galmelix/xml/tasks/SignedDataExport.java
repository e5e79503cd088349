package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class SignedDataExport extends DataObject {
	public static final String elementName;
	private static final String [] names;
	
    static {
        // the names are kept encoded in two parts, each xor-ed with its own key
        String [] decoded = new String[5];
        int nameCount = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char bootStrapBytes = '\u0003';
        int offset = -1;
        int mask = 43;
        boolean secondPart = false;
        while(true) {
            offset++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chunk = encoded.substring(offset, offset + bootStrapBytes).toCharArray();
            int encodeIndex = 0;
            do {
                chunk[encodeIndex] = (char) (chunk[encodeIndex] ^ (mask ^ ((encodeIndex % 7 == 0) ? 75 : (encodeIndex % 7 == 1) ? 125 : (encodeIndex % 7 == 2) ? 119 : (encodeIndex % 7 == 3) ? 125 : (encodeIndex % 7 == 4) ? 92 : (encodeIndex % 7 == 5) ? 81 : 34)));
                encodeIndex++;
            } while (encodeIndex < chunk.length);
            decoded[nameCount++] = new String(chunk).intern();
            if ((offset += bootStrapBytes) < encodedLength) {
                bootStrapBytes = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            bootStrapBytes = '-';
            offset = -1;
            mask = 49;
            secondPart = true;
        }
        names = decoded;
        elementName = names[1];
    }
	
	public SignedDataExport()
	{}
	
	public byte[] encodeXML(String namespace, String prefix) {
		return encodeXML(names[4], namespace, prefix);
	}
	
	public static SignedDataExport decode(Node node) 
	throws XmlException
	{
		SignedDataExport result = new SignedDataExport();
		// prepare
		result.setNode(node);
		// children; reading stops at the first recognised child
		NodeList nl = node.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			String name = nl.item(i).getLocalName();
			if (name==null) continue;
			if (name.equals(names[0])) {
				URI value = URI.decode(nl.item(i));
				result.setURI(value);
				break;
			} else if (name.equals(names[2])) {
				Base64Binary value = Base64Binary.decode(nl.item(i));
				result.setBase64Binary(value);
				break;
			}
		}
		// after selectors
		if (nl.getLength()==0)
			throw new XmlException(names[3]);
		return result;
	}
	
	}
