/*
 * Reads a DOM element into a list of Row items and writes it back out as XML bytes. parse uses
 * FeatureFlags.primaryFlag to decide whether to scan the children, while pack uses
 * FeatureFlags.secondaryFlag to decide whether to stop after the first row, so the two methods can
 * follow different flags. Rows are picked by the local name names[1] and built by Row.parse, then
 * held in the inherited items list. getItems hands the rows out as an array, and the names table
 * comes from the static initializer.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class SettingList extends ElementList<Row> {
    public static final String elementName;
    private static final String[] names;

    public SettingList() {
        super(new Row());
    }

    /**
     * The array is new and sized to the list, so replacing its slots leaves items unchanged,
     * though the Row objects themselves are shared.
     */
    public Row[] getItems() {
        return items.toArray(new Row[items.size()]);
    }

    /**
     * An element without any child node raises the XmlException made from names[0]; whitespace or
     * other non-element children are enough to pass and yield zero rows.
     */
    public static SettingList parse(Node element, int tableIndex) throws XmlException {
        SettingList settingList = new SettingList();
        settingList.setNode(element);
        boolean z = FeatureFlags.primaryFlag();
        settingList.setTableIndex(tableIndex);
        NodeList nodeList = element.getChildNodes();
        int i = 0;
        NodeList nodeList2;
        while (true) {
            try {
                // The children are scanned only while primaryFlag is true; a false flag skips
                // straight to the empty-element check.
                if (i < nodeList.getLength() && z) {
                    // DOM Level 2 gives non-element nodes a null local name, so they are passed
                    // over before the name comparison.
                    if (nodeList.item(i).getLocalName() != null || !z) {
                        if (nodeList.item(i).getLocalName().equals(names[1])) {
                            Row item = null;
                            item = Row.parse(nodeList.item(i), tableIndex);
                            settingList.items.add(item);
                        }
                    }
                    i++;
                    if (!z) {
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
                throw new XmlException(names[0]);
            }
            return settingList;
        } catch (XmlException e2) {
            throw propagate(e2);
        }
    }

    private static XmlException propagate(XmlException xmlException) {
        return xmlException;
    }

    /**
     * The opening tag is prefix plus names[3] and the closing element is prefix plus names[2], the
     * same string kept as elementName; each row is serialized with the same arguments.
     */
    public byte[] pack(String prefix, String namespace, String encoding) {
        XmlWriter packer = new XmlWriter(namespace, encoding);
        boolean z = FeatureFlags.secondaryFlag();
        packer.writeStartTag(prefix + names[3], attributes);
        for (int i = 0; i < items.size(); i++) {
            packer.writeRawBytes(items.get(i).serialize(prefix, namespace + "", encoding));
            // With secondaryFlag set, only the first row is written and the bytes are returned
            // without the closing element.
            if (z) {
                return packer.toByteArray();
            }
            if (!z) {
                continue;
            }
        }
        packer.writeElement(prefix + names[2]);
        return packer.toByteArray();
    }

    static {
        // Here the first block starts with a segment length of 47 and key 9, and the second with
        // 18 and key 33. Trace: position goes from -1 to 0, chars 0 to 46 are decoded, position
        // lands on 47 to read the next length, then steps to 48.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = 47;
        int position = -1;
        int key = 9;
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
            // packed.charAt gives a char that widens to the int length of the next segment.
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = 18;
            position = -1;
            key = 33;
            lastBlock = true;
        }
        names = decoded;
        elementName = names[2];
    }

    /**
     * Picks one of seven constants by index % 7 (index 9 uses case 2), XORs it with key and then
     * with value; XOR reverses itself, so the same call restores the input.
     */
    private static int decode(char value, int key, int index) {
        switch(index % 7) {
        case 0:
            value ^= key ^ 42;
            break;
        case 1:
            value ^= key ^ 76;
            break;
        case 2:
            value ^= key ^ 100;
            break;
        case 3:
            value ^= key ^ 24;
            break;
        case 4:
            value ^= key ^ 99;
            break;
        case 5:
            value ^= key ^ 62;
            break;
        default:
            value ^= key ^ 67;
        }

        return value;
    }
}
