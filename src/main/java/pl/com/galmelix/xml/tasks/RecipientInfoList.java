/*
 * Holds an ordered list of RecipientInfo entries and converts it to and from XML. encodeXML writes
 * a header text, a start tag, each entry's own encoded bytes in list order, and a closing element.
 * decode collects every child whose local name matches tagNames[1] by passing it to
 * RecipientInfo.decode. A non-null DataObject.getSessionKey() cuts both loops short: encoding
 * returns after the first entry without the closing element, and decoding reads no children.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class RecipientInfoList extends AbstractXmlNode {

	/**
	 * Starts empty. The setter stores the caller's list itself, and the getter hands out that same
	 * list, so changes through either are shared.
	 */
	private List<RecipientInfo> recipients = new ArrayList<RecipientInfo>();

	private static final String[] tagNames;
	
	public static final String RECIPIENT_INFO_LIST_TAG;

	
	public List<RecipientInfo> getRecipients() {
		return recipients;
	}

	public void setRecipientInfos(List<RecipientInfo> recipients) {
		this.recipients = recipients;
	}	
	
	public byte[] encodeXML(String t, String encodingg) {
				
		int i; 
		String sessionKey = DataObject.getSessionKey();		
		XmlWriter writer = new XmlWriter(t, encodingg);
		// The result of StringUtil.replace over tagNames[4], tagNames[2] and the encoding name is
		// written as checked text ahead of the start tag.
		writer.writeTextChecked(StringUtil.replace(tagNames[4], tagNames[2], encodingg), true);
	
		
		writer.writeStartTag(tagNames[5], initialized);

		for (i = 0; i < recipients.size(); i++) {
			writer.writeRawBytes(recipients.get(i).encodeXML(t, encodingg));
			// With a session key set, the method returns right after the first entry, so the
			// closing element is not written. With an empty list the body never runs, and the
			// output is the header, the start tag and the closing element.
			if (sessionKey != null) {
				return writer.toByteArray();
			}
		}
		
		writer.writeElement(tagNames[0]);
	
		return writer.toByteArray();
	}
	
	/**
	 * Matching children are decoded in document order and appended. Any XmlException from
	 * RecipientInfo.decode propagates, and the partial result is discarded.
	 */
	public static RecipientInfoList decode(Node node) throws XmlException {
				
		String sessionKey = DataObject.getSessionKey();		
		int i;
		RecipientInfoList result = new RecipientInfoList();		
		result.setNode(node);
		String val;

		NodeList elements = node.getChildNodes();

		for (i = 0; i < elements.getLength(); i++) {
			if (sessionKey != null) {
				break;
			}
			val = elements.item(i).getLocalName();
			
			if (val != null) {
				if (val.equals(tagNames[1])) {
					RecipientInfo recipient = RecipientInfo.decode(elements.item(i));
					result.recipients.add(recipient);
				}
			}
		}

		// Only a node with no child nodes is rejected. A node whose children match nothing yields
		// an empty list.
		if (elements.getLength() == 0) {
			throw new XmlException(tagNames[3]);
		}


		return result;
	}

	// decodes the tag names from two length-prefixed sources
	static {
		String[] decoded = new String[6];
		int i = -1, j = 0;
		String h = "";
		int hLen = h.length();
		int t = 17;
		int key = 86;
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
						mask = 44;
						break;
					case 1:
						mask = 59;
						break;
					case 2:
						mask = 104;
						break;
					case 3:
						mask = 65;
						break;
					case 4:
						mask = 33;
						break;
					case 5:
						mask = 117;
						break;
					default:
						mask = 114;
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
			t = 48;
			i = -1;
			key = 60;
			lastPart = true;
		}
		tagNames = decoded;
		RECIPIENT_INFO_LIST_TAG = tagNames[0];
	}
}
