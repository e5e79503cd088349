/*
 * Parses a section element into a container that holds an optional Section header and an optional
 * Layout body, each parsed from a matching child. parse checks the node's own name against
 * MESSAGES entry 3 and records the node and index i. It then walks the children and hands each
 * recognised one to Section.parse or Layout.parse with the same i. Whether BinaryValue returns a
 * string table decides between a full walk of the children and a check of only the first child.
 * MESSAGES is built at class load from two encoded blocks, and ELEMENT_NAME is taken from its last
 * entry.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

public class SectionElement extends AbstractXmlNode {
    public static final String ELEMENT_NAME;
    protected Section header;
    protected Layout body;
    
    public static SectionElement parse(Node node, int i) throws XmlException {
    	String[] strings = BinaryValue.getStringTable();
        if (node.getLocalName().equals(MESSAGES[3])) {
            SectionElement xSectionElement = new SectionElement();
            xSectionElement.setNode(node);
            xSectionElement.setIndex(i);
            NodeList children = node.getChildNodes();
            for (int u = 0; u < children.getLength(); u++) {
                Node childNode = children.item(u);
                if (strings == null) {
                    // without a string table only the first child is examined
                    if (childNode.getLocalName().equals(MESSAGES[1])) {
                        xSectionElement.setBody(Layout.parse(children.item(u), i));
                    }
                    break;
                }
                // Text, comment and whitespace nodes have a null local name and are skipped here.
                if (childNode.getLocalName() == null) {
                    continue;
                }
                // A repeated header or body child replaces the one parsed earlier, so the last
                // match wins. Children with any other name are ignored.
                if (childNode.getLocalName().equals(MESSAGES[1])) {
                    xSectionElement.setHeader(Section.parse(children.item(u),
                        i));
                } else if (childNode.getLocalName().equals(MESSAGES[0])) {
                    xSectionElement.setBody(Layout.parse(children.item(u), i));
                }
            }
            return xSectionElement;
        } else {
            throw new XmlException(MESSAGES[2]);
        }
    }

    public Section getHeader() {
        return header;
    }
    
    public void setHeader(Section header) {
        this.header = header;
    }

    public Layout getBody() {
        return body;
    }

    public void setBody(Layout body) {
        this.body = body;
    }

	private static final String[] MESSAGES;
	static {
		String[] table = new String[5];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 11;
		int position = -1;
		int key = 25;
		boolean lastBlock = false;
		// decodes length-prefixed chunks from two encoded blocks
		while (true) {
			position++;
			if (data.isEmpty()) {
				break;
			}
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 60;
						break;
					case 1:
						mask = 46;
						break;
					case 2:
						mask = 7;
						break;
					case 3:
						mask = 74;
						break;
					case 4:
						mask = 106;
						break;
					case 5:
						mask = 70;
						break;
					default:
						mask = 14;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			table[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// When the first block runs out, the loop reloads data, chunk length and key for the
			// second block. lastBlock ends the loop once that block is used up too.
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 8;
			position = -1;
			key = 56;
			lastBlock = true;
		}
		MESSAGES = table;
		ELEMENT_NAME = MESSAGES[4];
	}
}
