/*
 * Turns a DOM element into a list of Section items and writes that list back out as XML bytes.
 * parse reads FeatureFlags.primaryFlag and, while it is true, passes every direct child whose
 * local name equals names[1] to Section.parse, adding each result to the inherited items list.
 * pack opens a tag with prefix plus names[0] and the inherited attributes, appends each section's
 * serialized bytes, and ends with an element named prefix plus names[2], the same string published
 * as elementName. The names table is built once by the static initializer.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class RuleList extends ElementList<Section> {
    public static final String elementName;
    private static final String[] names;

    public RuleList() {
        super(new Section());
    }

    /**
     * Throws the XmlException carrying names[3] only when the element has no child nodes of any
     * kind; a child list of just text nodes still returns an empty list.
     */
    public static RuleList parse(Node element, int tableIndex) throws XmlException {
        RuleList ruleList = new RuleList();
        ruleList.setNode(element);
        boolean z = FeatureFlags.primaryFlag();
        ruleList.setTableIndex(tableIndex);
        NodeList nodeList = element.getChildNodes();
        int i = 0;
        NodeList nodeList2;
        while (true) {
            try {
                // Unlike OptionList, the scan here needs the flag to be true; with it false the
                // loop ends on its first pass.
                if (i < nodeList.getLength() && z) {
                    // Non-element children have a null local name in DOM Level 2, and skipping
                    // them avoids calling equals on null.
                    if (nodeList.item(i).getLocalName() != null || !z) {
                        if (nodeList.item(i).getLocalName().equals(names[1])) {
                            Section item = null;
                            item = Section.parse(nodeList.item(i), tableIndex);
                            ruleList.items.add(item);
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
                throw new XmlException(names[3]);
            }
            return ruleList;
        } catch (XmlException e2) {
            throw propagate(e2);
        }
    }

    private static XmlException propagate(XmlException xmlException) {
        return xmlException;
    }

    /**
     * Sections are written in list order, each with the same prefix, namespace and encoding as the
     * outer list.
     */
    public byte[] pack(String prefix, String namespace, String encoding) {
        boolean z = FeatureFlags.primaryFlag();
        XmlWriter packer = new XmlWriter(namespace, encoding);
        packer.writeStartTag(prefix + names[0], attributes);
        for (int i = 0; i < items.size(); i++) {
            packer.writeRawBytes(items.get(i).serialize(prefix, namespace + "", encoding));
            // A false flag ends the method after the first section, leaving out the element named
            // prefix plus names[2].
            if (!z) {
                return packer.toByteArray();
            }
            if (z) {
                continue;
            }
        }
        packer.writeElement(prefix + names[2]);
        return packer.toByteArray();
    }

    static {
        // Decodes the packed blocks into four slots of names. With the first length of 9, the
        // first pass reads chars 0 to 8, lands position on 9 to read the next length, and the next
        // pass steps to 10 to begin that segment.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = 9;
        int position = -1;
        int key = 82;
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
            // A length char left in the block means another segment follows; otherwise the loop
            // switches to the second block (length 9, key 61) or stops if that block is already
            // done.
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = 9;
            position = -1;
            key = 61;
            lastBlock = true;
        }
        names = decoded;
        elementName = names[2];
    }

    /**
     * Each char is XORed with key ^ c, where c is one of seven constants picked by index % 7, so
     * positions 0, 7 and 14 share a constant; the same call reverses itself.
     */
    private static int decode(char value, int key, int index) {
        switch(index % 7) {
        case 0:
            value ^= key ^ 19;
            break;
        case 1:
            value ^= key ^ 125;
            break;
        case 2:
            value ^= key ^ 27;
            break;
        case 3:
            value ^= key ^ 21;
            break;
        case 4:
            value ^= key ^ 32;
            break;
        case 5:
            value ^= key ^ 1;
            break;
        default:
            value ^= key ^ 20;
        }

        return value;
    }
}
