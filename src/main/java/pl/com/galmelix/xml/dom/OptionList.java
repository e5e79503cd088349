/*
 * Builds an option list from a DOM element and writes it back out as XML bytes. parse walks the
 * element's direct children, hands each child whose local name equals names[1] to Paragraph.parse,
 * and keeps the results in the inherited items list. pack writes a start tag carrying the
 * inherited attributes, then each item's own serialized bytes, then a final element. Both methods
 * read FeatureFlags.secondaryFlag, which decides whether parse scans the children at all and
 * whether pack stops after the first item. Tag names and the error message come from the names
 * table that the static initializer fills once.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class OptionList extends ElementList<Paragraph> {
    public static final String elementName;
    private static final String[] names;

    public OptionList() {
        super(new Paragraph());
    }

    /**
     * The element must have at least one child node, or the XmlException built from names[3] is
     * thrown; text and comment nodes count, so an element holding only whitespace passes with an
     * empty items list.
     */
    public static OptionList parse(Node element, int tableIndex) throws XmlException {
        OptionList optionList = new OptionList();
        boolean z = FeatureFlags.secondaryFlag();
        optionList.setNode(element);
        optionList.setTableIndex(tableIndex);
        NodeList nodeList = element.getChildNodes();
        int i = 0;
        NodeList nodeList2;
        while (true) {
            try {
                // The scan runs only while the flag is false; when it is true the loop exits at
                // once and no child is read.
                if (i < nodeList.getLength() && !z) {
                    // Under DOM Level 2, text, comment and other non-element nodes report a null
                    // local name, so this test keeps the equals call below from being made on
                    // them.
                    if (nodeList.item(i).getLocalName() != null || z) {
                        if (nodeList.item(i).getLocalName().equals(names[1])) {
                            Paragraph item = null;
                            item = Paragraph.parse(nodeList.item(i), tableIndex);
                            optionList.items.add(item);
                        }
                    }
                    i++;
                    if (z) {
                        nodeList2 = nodeList;
                        break;
                    }
                } else {
                    nodeList2 = nodeList;
                    break;
                }
            } catch (XmlException e) {
                throw propagate(e);
            }
        }
        try {
            if (nodeList2.getLength() == 0) {
                throw new XmlException(names[3]);
            }
            return optionList;
        } catch (XmlException e2) {
            throw propagate(e2);
        }
    }

    private static XmlException propagate(XmlException xmlException) {
        return xmlException;
    }

    /**
     * prefix is put in front of every tag name written here and is passed on unchanged to each
     * item's serialize.
     */
    public byte[] pack(String prefix, String namespace, String encoding) {
        XmlWriter packer = new XmlWriter(namespace, encoding);
        boolean z = FeatureFlags.secondaryFlag();
        packer.writeStartTag(prefix + names[2], attributes);
        for (int i = 0; i < items.size(); i++) {
            packer.writeRawBytes(items.get(i).serialize(prefix, namespace + "", encoding));
            // With the flag set, the bytes are returned right after the first item, before the
            // final element is written.
            if (z) {
                return packer.toByteArray();
            }
            if (!z) {
                continue;
            }
        }
        packer.writeElement(prefix + names[0]);
        return packer.toByteArray();
    }

    static {
        // Trace of the cursor: position starts at -1 and is bumped to 0, the first segment is
        // chars 0 to 18 (length 19), position then moves to 19 where the next length char sits,
        // and the next pass bumps it to 20 so that char is not decoded. Each result is interned.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = 19;
        int position = -1;
        int key = 118;
        boolean lastBlock = false;
        // each segment is preceded by its length; the second block uses its own key
        while (true) {
            position++;
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) decode(chars[index], key, index);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            // When a block is used up, the second block is loaded with its own starting length and
            // key, and lastBlock makes the next exhaustion end the loop.
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = 19;
            position = -1;
            key = 35;
            lastBlock = true;
        }
        names = decoded;
        elementName = names[0];
    }

    /**
     * XORs value with the key combined with one of seven constants chosen by index % 7, so index 8
     * uses the same constant as index 1; since XOR undoes itself, two calls with the same key and
     * index give back the input.
     */
    private static int decode(char value, int key, int index) {
        switch(index % 7) {
        case 0:
            value ^= key ^ 69;
            break;
        case 1:
            value ^= key ^ 29;
            break;
        case 2:
            value ^= key ^ 106;
            break;
        case 3:
            value ^= key ^ 46;
            break;
        case 4:
            value ^= key ^ 95;
            break;
        case 5:
            value ^= key ^ 89;
            break;
        default:
            value ^= key ^ 45;
        }

        return value;
    }
}
