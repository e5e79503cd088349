/*
 * Maps an XML element holding an Issuer and a Serial to and from a RecipientInfo object. decode
 * walks the element's DOM children and hands the matching ones to Issuer.decode and Serial.decode.
 * encodeXML writes a start tag, the raw bytes of each present child and a closing element through
 * an XmlWriter. Both methods read DataObject.getSessionKey() first: a non-null key makes decode
 * stop before any child and makes encodeXML leave out the issuer. Element names and the error
 * message come from the static tagNames array, set up once in the static initializer.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class RecipientInfo extends AbstractXmlNode {
	
	private Issuer issuer;
	private Serial serial;
	
	/**
	 * Index use below: 1 and 0 are the child names decode matches, 3 the error message, 4 the
	 * start tag, and 2 both the closing element and RECIPIENT_INFO_TAG.
	 */
	private static final String[] tagNames;
		
	public static final String RECIPIENT_INFO_TAG;

	public Issuer getIssuer() {
		return issuer;
	}

	public void setIssuer(Issuer issuer) {
		this.issuer = issuer;
	}

	public Serial getSerial() {
		return serial;
	}

	public void setSerial(Serial serial) {
		this.serial = serial;
	}	

	/**
	 * Returns a RecipientInfo bound to node. Children matching neither name are skipped, and a
	 * repeated child overwrites the one decoded before it.
	 */
	public static RecipientInfo decode(Node node) throws XmlException {
		
		String sessionKey = DataObject.getSessionKey();		
		int i;
		RecipientInfo result = new RecipientInfo();		
		result.setNode(node);
		String val ;

		NodeList elements = node.getChildNodes();
		
		for (i = 0; i < elements.getLength(); i++) {
			if (sessionKey != null) {
				break;
			}
			val = elements.item(i).getLocalName();
						
			// Text and comment nodes have a null local name, so this check keeps them out of the
			// equals calls.
			if (val != null) {
				if (val.equals(tagNames[1])) {
					result.setIssuer(Issuer.decode(elements.item(i)));
				} else if (elements.item(i).getLocalName().equals(tagNames[0])) {
					result.setSerial(Serial.decode(elements.item(i)));
				}
			}
		}
		
		// Only a node with no child nodes at all is rejected; whitespace-only content decodes with
		// issuer and serial left null. The check runs after the loop, so it also applies when the
		// session key cut the loop short.
		if (elements.getLength() == 0)
		{
			throw new XmlException(tagNames[3]);
		}

		return result;
	}
	

	/**
	 * t and encoding are handed on to the nested encoders. A null child is left out, so an object
	 * with neither set yields only the start tag and the closing element.
	 */
	public byte[] encodeXML(String t, String encoding) {
	
		String sessionKey = DataObject.getSessionKey();
		XmlWriter writer = new XmlWriter(t, encoding);		
		writer.writeStartTag(tagNames[4], initialized);
		// The issuer is written only while no session key is set; the serial below is written
		// either way.
		if (sessionKey == null) {
			String text;

			if (issuer != null) {
				text = t + "";
				writer.writeRawBytes(issuer.encodeXML(text, encoding));
			} 
		}
		
		if (serial != null) {
			writer.writeRawBytes(serial.encodeXML(t + "", encoding));
		}
		
		writer.writeElement(tagNames[2]);
		
		return writer.toByteArray();
	}

	// decodes the tag names from two length-prefixed sources
	static {
		String[] decoded = new String[5];
		int i = -1, j = 0;
		String h = "";
		int hLen = h.length();
		int t = 6;
		int key = 31;
		boolean lastPart = false;
		while (true) {
			i++;
			if (h.isEmpty()) {
				break;
			}
			String m = h.substring(i, i + t);
			char[] c = m.toCharArray();
			int cLen = c.length;
			int a = 0;
			do {
				int mask;
				switch (a % 7) {
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 75;
						break;
					case 2:
						mask = 99;
						break;
					case 3:
						mask = 58;
						break;
					case 4:
						mask = 45;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 77;
						break;
				}
				c[a] = (char) (c[a] ^ (key ^ mask));
				a++;
			} while (a < cLen);
			decoded[j++] = new String(c).intern();
			if ((i += t) < hLen) {
				t = h.charAt(i);
				continue;
			}
			if (lastPart) {
				break;
			}
			h = "";
			hLen = h.length();
			t = 42;
			i = -1;
			key = 58;
			lastPart = true;
		}
		tagNames = decoded;
		RECIPIENT_INFO_TAG = tagNames[2];
	}
	
}
