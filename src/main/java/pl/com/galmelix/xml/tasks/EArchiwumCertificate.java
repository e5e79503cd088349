/*
 * Decodes the signer's certificate element from DOM and serializes it back. An eleven-entry string
 * table supplies the element and attribute names and the error text; it is built in two passes
 * over separate buffers. decode records the node and copies the certificate-type attribute when it
 * is present. It then hands each recognized child element to the decode method of Subject, Issuer,
 * Serial, ValidFrom, ValidTo or Base64Binary. When DataObject reports a session key, the attribute
 * and the children are not read, and the attribute node supplies the child list instead.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

/**
 *  Certyfikat osoby podpisującej.
 */
public class EArchiwumCertificate extends AbstractCertificateType {

	public static final String elementName;
    private static final String[] strings;
    static {
    	// decodes the packed string table, stored in two parts
    	String[] decoded = new String[11];
    	int offset = 0;
    	String buffer = "";
    	int loops = buffer.length();
    	// This is the first chunk length of the first buffer. The second buffer starts with its
    	// own length, 0x14.
    	char chunkLength = 0x0031;
    	int i = -1;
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
    				operator = 0x006a;
    			} else if (charAt % 7 == 1) {
    				operator = 0x0064;
    			} else if (charAt % 7 == 2) {
    				operator = 0x001c;
    			} else if (charAt % 7 == 3) {
    				operator = 0x002e;
    			} else if (charAt % 7 == 4) {
    				operator = 0x007c;
    			} else if (charAt % 7 == 5) {
    				operator = 0x004c;
    			} else {
    				operator = 0x0059;
    			}
    			// Each character is XORed with the key for its position modulo seven, combined
    			// with 0x3e.
    			tempChars[charAt] = (char) (tempChars[charAt] ^ (0x003e ^ operator));
    			charAt++;
    		} while (charAt < tempChars.length);
    		decoded[offset++] = new String(tempChars).intern();
    		i += chunkLength;
    		if (i < loops) {
    			chunkLength = buffer.charAt(i);
    			continue;
    		}
    		// When the first buffer runs out, the second one is loaded and i is reset to -1, so
    		// the increment at the top of the loop starts it at 0. When the second buffer ends,
    		// the loop stops.
    		if (lastPart) {
    			break;
    		}
    		lastPart = true;
    		buffer = "";
    		loops = buffer.length();
    		chunkLength = 0x0014;
    		i = -1;
    	}
    	strings = decoded;
    	// Here elementName is entry 1, not entry 0 as in DigestAlgorithm.
    	elementName = strings[1];
	}

	public byte[] encodeXML(String namespace, String version) {
		// The element is serialized under the tag from entry 9, and the superclass writes the
		// content.
		return encodeXML(strings[9], namespace, version);
	}

	public static EArchiwumCertificate decode(Node nodeXML)
			throws XmlException {
		EArchiwumCertificate obj = new EArchiwumCertificate();
		String sessionKey = DataObject.getSessionKey();
		obj.setNode(nodeXML);
		NamedNodeMap namedNodeMap = nodeXML.getAttributes();
		Node typeAttribute = namedNodeMap.getNamedItem(strings[3]);
		Node node;
		if (sessionKey != null) {
			node = typeAttribute;
		} else {
			// The certificate type is copied only when the attribute looked up above exists.
			if (typeAttribute != null) {
				obj
						.setCertificateType(namedNodeMap.getNamedItem(
								strings[7]).getNodeValue());
			}
			node = nodeXML;
		}
		NodeList nodes = node.getChildNodes();
		// a non-null session key skips reading the child elements
		if (sessionKey == null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				String localName = nodes.item(i).getLocalName();
				// Text and comment children have no local name and are skipped. Elements that
				// match no entry are ignored as well.
				if (localName == null) {
					continue;
				}
				if (localName.equals(strings[2])) {
					// If a name appears more than once, each match overwrites the previous one, so
					// the last one wins.
					Subject subject = Subject.decode(nodes.item(i));
					obj.setSubject(subject);
				} else if (localName.equals(strings[10])) {
					Issuer issuer = Issuer.decode(nodes.item(i));
					obj.setIssuer(issuer);
				} else if (localName.equals(strings[4])) {
					Serial serial = Serial.decode(nodes.item(i));
					obj.setSerial(serial);
				} else if (localName.equals(strings[5])) {
					ValidFrom validFrom = ValidFrom.decode(nodes.item(i));
					obj.setValidFrom(validFrom);
				} else if (localName.equals(strings[6])) {
					ValidTo validTo = ValidTo.decode(nodes.item(i));
					obj.setValidTo(validTo);
				} else if (localName.equals(strings[8])) {
					obj.setBase64Binary(Base64Binary.decode(nodes.item(i)));
				}
			}
		}
		// This check runs after the loop whether or not a session key is set. A node with no
		// children of any kind fails.
		if (nodes.getLength() == 0) {
			throw new XmlException(strings[0]);
		}
		return obj;
	}
}
