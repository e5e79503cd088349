/*
 * Represents a single text-valued signature element. It writes itself through the inherited
 * serialize helper under the tag held in elementName, and decode rebuilds it from a DOM node.
 * decode checks the node's local name against an entry of names, which the static initializer
 * fills before either method can run. It then copies the first child's text into the value, but
 * stores an empty string when DataObject reports a session key.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class OCSPRevocationTime extends SignatureElement {
	public static final String elementName;

	public OCSPRevocationTime() {
	}

	public OCSPRevocationTime(String value) {
		super();
		this.value = value;
	}

	public byte[] encodeXML(String encoding, String prefix) {
		return serialize(elementName, encoding, prefix);
	}

	public static OCSPRevocationTime decode(Node node) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		String nodeName = node.getLocalName();
		if (!nodeName.equals(names[2])) {
			throw new XmlException(names[1]);
		}
		OCSPRevocationTime ret = new OCSPRevocationTime();
		ret.setNode(node);
		NodeList nodeChildren = node.getChildNodes();
		Node nodeChild0 = nodeChildren.item(0);
		// The first child is normally the element's text node, so an empty element with no
		// children also ends up with the value "".
		if ((sessionKey == null) && (nodeChild0 != null)) {
			ret.setValue(XmlTransformer.identity(nodeChild0.getNodeValue()));
		} else {
			ret.setValue("");
		}
		return ret;
	}

	private static final String[] names;

	// decodes the packed string table
	static {
		String[] decoded = new String[3];
		int count = 0;
		String base = "";
		int length = base.length();
		int s = 18;
		int i = -1;

		for (;;) {
			i++;
			if (base.isEmpty()) {
				break;
			}
			char[] c = base.substring(i, i + s).toCharArray();
			int pos = 0;
			do {
				// The mask is 32 ^ getkey(pos % 7), so the key repeats every seven characters; for
				// example, position 8 uses getkey(1) = 62, giving mask 32 ^ 62 = 30.
				c[pos] = (char) (c[pos] ^ (32 ^ getkey(pos % 7)));
				pos++;
			} while (pos < c.length);
			decoded[count++] = new String(c).intern();

			if ((i += s) >= length)
				break;

			// The character after each entry holds the length of the next entry.
			s = base.charAt(i);
		}

		names = decoded;
		elementName = names[0];
	}

	/**
	 * Indexes 0 to 5 pick their own constant, and index 6 falls to the default; callers pass pos %
	 * 7, so no other index occurs.
	 */
	private static int getkey(int index) {

		switch (index) {
		case 0:
			return 115;
		case 1:
			return 62;
		case 2:
			return 94;
		case 3:
			return 24;
		case 4:
			return 119;
		case 5:
			return 64;
		default:
			return 23;
		}
	}
}
