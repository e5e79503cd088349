package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class SigningCertificate extends AbstractCertificateType
{
	public static final String elementName;
	private static final String [] names;
	
    static {
        // the names are kept encoded in two parts, each xor-ed with its own key
        String [] decoded = new String[11];
        int nameCount = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char bootStrapBytes = '/';
        int offset = -1;
        int mask = 60;
        boolean secondPart = false;
        while(true) {
            offset++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chunk = encoded.substring(offset, offset + bootStrapBytes).toCharArray();
            int encodeIndex = 0;
            do {
                chunk[encodeIndex] = (char) (chunk[encodeIndex] ^ (mask ^ ((encodeIndex % 7 == 0) ? 103 : (encodeIndex % 7 == 1) ? 76 : (encodeIndex % 7 == 2) ? 121 : (encodeIndex % 7 == 3) ? 102 : (encodeIndex % 7 == 4) ? 122 : (encodeIndex % 7 == 5) ? 41 : 41)));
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
            bootStrapBytes = '\u000f';
            offset = -1;
            mask = 122;
            secondPart = true;
        }
        names = decoded;
        elementName = names[5];
    }
	
	public byte[] encodeXML(String namespace, String prefix) {
		return encodeXML(names[10], namespace, prefix);
	}
	
	public static SigningCertificate decode(Node node) 
	throws XmlException
	{
		SigningCertificate result = new SigningCertificate();
		// prepare
		result.setNode(node);
		// attributes
		NamedNodeMap attrs = node.getAttributes();
		Node attr;
		if ((attr=attrs.getNamedItem(names[1]))!=null)
			result.setCertificateType(attrs.getNamedItem(names[9]).getNodeValue());
		// children
		NodeList nl = node.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			String name = nl.item(i).getLocalName();
			if (name==null) continue;
			if (name.equals(names[3])) {
				Subject value = Subject.decode(nl.item(i));
				result.setSubject(value);
			} else if (name.equals(names[6])) {
				Issuer value = Issuer.decode(nl.item(i));
				result.setIssuer(value);
			} else if (name.equals(names[8])) {
				Serial value = Serial.decode(nl.item(i));
				result.setSerial(value);
			} else if (name.equals(names[2])) {
				ValidFrom value = ValidFrom.decode(nl.item(i));
				result.setValidFrom(value);
			} else if (name.equals(names[4])) {
				ValidTo value = ValidTo.decode(nl.item(i));
				result.setValidTo(value);
			} else if (name.equals(names[7])) {
				Base64Binary value = Base64Binary.decode(nl.item(i));
				result.setBase64Binary(value);
			}
		}
		// after selectors
		if (nl.getLength()==0)
			throw new XmlException(names[0]);
		return result;
	}
	
	}
