/*
 * Builds a Section from a DOM element: parse checks the element's local name against tagNames,
 * records the node and index, then hands recognised direct children to Panel.parse or
 * Layout2.parse and stores the results through the setters. tagNames and label are filled once in
 * the static block, before parse runs, and the index is passed unchanged to every child parser.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;

public class Section extends AbstractXmlNode
{
    public static final String label;

    protected Panel item;
    protected Layout2 layout;

    public static Section parse(Node node, int index)
            throws pl.com.galmelix.xml.XmlException {
        String[] stringTable = BinaryValue.getStringTable();
        // A wrong root element ends parsing with an XmlException whose message also comes from
        // tagNames.
        if (!node.getLocalName().equals(tagNames[2]))
            throw new pl.com.galmelix.xml.XmlException(tagNames[0]);
        Section sectionNode = new Section();
        sectionNode.setNode(node);
        sectionNode.setIndex(index);
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < (childNodes.getLength()); i++) {
            String localName = childNodes.item(i).getLocalName();
            if (stringTable == null) {
                // without the string table only the first child is looked at
                if (localName.equals(tagNames[4])) {
                    sectionNode.setLayout(Layout2.parse(childNodes.item(i), index));
                }
                break;
            }
            // Children without a local name, such as text nodes, are skipped so the equals calls
            // below never run on null.
            if (localName == null) {
                continue;
            }
            // If a child name repeats, each later match overwrites the earlier value, so the last
            // one wins.
            if (localName.equals(tagNames[4])) {
                Panel item = Panel.parse(childNodes.item(i), index);
                sectionNode.setItem(item);
            } else if (childNodes.item(i).getLocalName()
                                                  .equals(tagNames[3])) {
                sectionNode.setLayout(Layout2.parse(childNodes.item(i), index));
            }
        }
        return sectionNode;
    }

    public Panel getItem() {
        return item;
    }

    public void setItem(Panel item) {
        this.item = item;
    }

    public Layout2 getLayout() {
        return layout;
    }

    public void setLayout(Layout2 layout) {
        this.layout = layout;
    }

    private static final String[] tagNames;

    static {
        String[] array = new String[5];
        // The first call returns the next free slot, so the second call appends its strings after
        // the first call's.
        int n = decodeSegments(array, 0, "", '#', 12);
        decodeSegments(array, n, "", '\u0014', 62);
        tagNames = array;
        label = tagNames[1];
    }

    // Decodes the length-prefixed segments of data into array, starting at
    // slot n; the length of the first segment is passed in. Returns the next
    // free slot.
    private static int decodeSegments(String[] array, int n, String data,
            int length, int key) {
        // i starts at -1 because each pass increments it first, stepping over the length character
        // before a segment.
        int i = -1;
        while (true) {
            i++;
            if (data.isEmpty()) {
                return n;
            }
            char[] charArray = data.substring(i, i + length).toCharArray();
            int j = 0;
            do {
                // Each character's mask is key XORed with one of seven constants picked by
                // position modulo 7; position 8 gives 8 % 7 = 1, selecting 107.
                int n4 = key;
                switch (j % 7) {
                case 0:
                    n4 ^= 113;
                    break;

                case 1:
                    n4 ^= 107;
                    break;

                case 2:
                    n4 ^= 55;
                    break;

                case 3:
                    n4 ^= 86;
                    break;

                case 4:
                    n4 ^= 89;
                    break;

                case 5:
                    n4 ^= 75;
                    break;

                default:
                    n4 ^= 97;
                }
                charArray[j] = ((char) (charArray[j] ^ n4));
                j++;
            } while (j < charArray.length);
            array[n++] = new String(charArray).intern();
            i += length;
            if (i >= data.length()) {
                return n;
            }
            // The character right after a segment holds the next segment's length.
            length = data.charAt(i);
        }
    }
}
