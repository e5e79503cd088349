/*
 * Converts a list of RecipientCertificate entries to and from XML. Encoding reads no session key:
 * it opens RECIPIENT_LIST_TAG, appends each certificate's encoded bytes in list order and closes
 * with the same name. decode keeps the session-key check and appends a RecipientCertificate for
 * each child whose local name equals tagNames[0].
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class RecipientList extends AbstractXmlNode {

	/**
	 * Starts empty. The setter stores the given list as is, so encodeXML needs a non-null list to
	 * iterate.
	 */
	private List<RecipientCertificate> Certyfikaty = new ArrayList<RecipientCertificate>();

	private static final String[] tagNames;
	
	public static final String RECIPIENT_LIST_TAG;

	
	public List<RecipientCertificate> getCertyfikaty() {
		return Certyfikaty;
	}

	public void setCertyfikaty(List<RecipientCertificate> Certyfikaty) {
		this.Certyfikaty = Certyfikaty;
	}	
	
	/**
	 * One constant names both the start tag and the closing element, so the two always pair.
	 */
	public byte[] encodeXML(String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(RECIPIENT_LIST_TAG, initialized);
		for (RecipientCertificate certificate : Certyfikaty)
			xmlWriter.writeRawBytes(certificate.encodeXML(indent + "", encoding));
		xmlWriter.writeElement(RECIPIENT_LIST_TAG);
		return xmlWriter.toByteArray();
	}

	/**
	 * Children are visited in document order, and an XmlException from any certificate propagates.
	 * With a session key set, no child is read and the list stays empty.
	 */
	public static RecipientList decode(Node node) throws XmlException {
		int i;		
		String sessionKey = DataObject.getSessionKey();		
		RecipientList result = new RecipientList();
		result.setNode(node);
		String val;

		NodeList elements = node.getChildNodes();
		
		for (i = 0; i < elements.getLength(); i++) {
			if (sessionKey != null) {
				break;
			}
			val = elements.item(i).getLocalName();
						
			if (val != null) {
				if (val.equals(tagNames[0])) {
					RecipientCertificate certificate = RecipientCertificate.decode(elements.item(i));
					result.Certyfikaty.add(certificate);
				}
			}
		}

		// Raised only when the node has no children at all; whitespace-only content passes and
		// yields an empty list.
		if (elements.getLength() == 0) {
			throw new XmlException(tagNames[1]);
		}
		return result;
	}

	// decodes the tag names from a length-prefixed source
	static {
		String[] decoded = new String[3];
		int i = -1, j = 0;
		String h = "";
		int hLen = h.length();
		int t = 20;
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
						mask = 16;
						break;
					case 1:
						mask = 100;
						break;
					case 2:
						mask = 67;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 100;
						break;
					case 5:
						mask = 2;
						break;
					default:
						mask = 55;
						break;
				}
				c[a] = (char) (c[a] ^ (120 ^ mask));
				a++;
			} while (a < cLen);
			decoded[j++] = new String(c).intern();
			if ((i += t) < hLen) {
				t = h.charAt(i);
				continue;
			}
			break;
		}
		tagNames = decoded;
		// The public tag name comes from index 2, apart from index 0, which decode matches for
		// certificate children and which is not written by encodeXML.
		RECIPIENT_LIST_TAG = tagNames[2];
	}
	
}
