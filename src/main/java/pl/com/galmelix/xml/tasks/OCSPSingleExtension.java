/*
 * Represents an extension element with text content and an optional attribute held in
 * oidNameValue. encodeXML builds it with XmlWriter: the indented tag, the attribute when set, the
 * escaped value, and then the closing element named by tagName. decode checks the local name,
 * reads the attribute and takes the first child's text. Both methods branch on
 * DataObject.getSessionKey(): with a key, encoding skips the attribute and the writeEndTag step,
 * and decoding yields an empty value. The static initializer fills names, tagName and
 * oidAttributeName from two blocks before any call.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.SignatureElement;

public class OCSPSingleExtension extends SignatureElement {
	public static final String tagName;
	public static final String oidAttributeName;
	protected String oidNameValue;

	public OCSPSingleExtension() {
	}

	public OCSPSingleExtension(String value, String oidNameValue) {
		super();
		this.value = value;
		this.oidNameValue = oidNameValue;
	}

	public byte[] encodeXML(String encoding, String prefix) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter xmlWriter = new XmlWriter(encoding, prefix);
		xmlWriter.writeIndentedText(tagName);
		// content starts as oidNameValue, so with a session key the body is written only when an
		// attribute value exists; without one, content switches to value.
		String content = oidNameValue;
		if (sessionKey == null) {
			if (oidNameValue != null) {
				xmlWriter.writeAttribute(oidAttributeName, oidNameValue);
			}
			// This is called only after the optional attribute, so any attribute is written before
			// it.
			xmlWriter.writeEndTag(valid);
			content = value;
		}
		if (content != null) {
			xmlWriter.writeEscaped(value);
		}
		xmlWriter.writeElement(tagName);
		return xmlWriter.toByteArray();
	}

	public static OCSPSingleExtension decode(Node node) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		String nodeName = node.getLocalName();
		if (!nodeName.equals(names[3])) {
			throw new XmlException(names[2]);
		}
		OCSPSingleExtension ret = new OCSPSingleExtension();
		ret.setNode(node);
		NamedNodeMap nodeAttributes = node.getAttributes();
		Node nodeAttr0 = nodeAttributes.getNamedItem(names[0]);
		Node valueNode = node;
		// With a session key, the text is looked up under the attribute node instead; the value
		// still ends up "" because the check below requires no session key.
		if (sessionKey != null) {
			valueNode = nodeAttr0;
		} else if (nodeAttr0 != null) {
			nodeAttr0 = nodeAttributes.getNamedItem(names[1]);
			ret.setOidNameValue(nodeAttr0.getNodeValue());
		}
		NodeList nodeChildren = valueNode.getChildNodes();
		Node nodeChild0 = nodeChildren.item(0);
		// A missing first child, such as in an empty element, leaves the value as "" rather than
		// null.
		if ((sessionKey == null) && (nodeChild0 != null)) {
			ret.setValue(XmlTransformer.identity(nodeChild0.getNodeValue()));
		} else {
			ret.setValue("");
		}
		return ret;
	}

	public String getOidNameValue() {
		return this.oidNameValue;
	}

	public void setOidNameValue(String oidNameValue) {
		this.oidNameValue = oidNameValue;
	}

	private static final String[] names;

	// decodes the packed string table, which is stored in two blocks
	static {
		String[] decoded = new String[5];
		int count = 0;
		String base = "";
		int length = base.length();
		int s = 7;
		int key0 = 58;
		boolean second = false;
		int i = -1;

		for (;;) {
			i++;
			if (base.isEmpty()) {
				break;
			}
			char[] c = base.substring(i, i + s).toCharArray();
			int pos = 0;
			do {
				// The mask is key0 ^ getkey(pos % 7); for example, in the first block position 3
				// uses 58 ^ 104 = 82.
				c[pos] = (char) (c[pos] ^ (key0 ^ getkey(pos % 7)));
				pos++;
			} while (pos < c.length);
			decoded[count++] = new String(c).intern();

			// While the current block has characters left, the character after each entry gives
			// the next entry's length. When the block is exhausted, the loop moves once to the
			// second block.
			if ((i += s) < length) {
				s = base.charAt(i);
				continue;
			}

			if (second)
				break;

			// The second block restarts at index -1 with its own first length (19) and key0 (98);
			// setting second stops the loop after it.
			base = "";
			length = base.length();
			s = 19;
			key0 = 98;
			i = -1;
			second = true;
		}

		names = decoded;
		oidAttributeName = names[1];
		tagName = names[4];
	}

	private static int getkey(int index) {

		switch (index) {
		case 0:
			return 50;
		case 1:
			return 44;
		case 2:
			return 16;
		case 3:
			return 104;
		case 4:
			return 76;
		case 5:
			return 112;
		default:
			return 44;
		}
	}
}
