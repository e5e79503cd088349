/*
 * Pairs a FirstPart with a SecondPart under one XML element and turns that element into a
 * DOM-backed object and back. parse sets the node and index, then gives each matching child to the
 * part's own static parse, which takes no index. serialize wraps the two parts' serialized bytes
 * between a start tag and a closing element. The strings table supplies every name and is filled
 * by the static initializer. When TimeStampNode.isFlagSet() is true, parse stops after the first
 * child.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.elements.FirstPart;
import pl.com.galmelix.xml.elements.SecondPart;

public class PairElement extends AbstractXmlNode {

    /**
     * Set from strings[3] in the static initializer and written by serialize as the closing
     * element; parse never compares a child against it.
     */
    public final static String elementName;
    private FirstPart firstPart = null;
    private SecondPart secondPart = null;

    public FirstPart getFirstPart() {
        return firstPart;
    }

    public void setFirstPart(FirstPart firstPart) {
        this.firstPart = firstPart;
    }

    public SecondPart getSecondPart() {
        return secondPart;
    }

    public void setSecondPart(SecondPart secondPart) {
        this.secondPart = secondPart;
    }

    /**
     * Opens with strings[1] and closes with elementName, which are different table entries. The
     * parts receive only the namespace prefix and newline, not elementPrefix. Both parts are
     * dereferenced directly, so both must be non-null.
     */
    public byte[] serialize(String elementPrefix, String namespacePrefix, String newLine) {
        XmlWriter xmlWriter = new XmlWriter(namespacePrefix, newLine);
        xmlWriter.writeStartTag(elementPrefix + (strings[1]), initialized);
        xmlWriter.writeRawBytes(this.firstPart.serialize(namespacePrefix + "", newLine));
        xmlWriter.writeRawBytes(this.secondPart.serialize(namespacePrefix + "", newLine));
        xmlWriter.writeElement(elementPrefix + (elementName));
        return xmlWriter.toByteArray();
    }

    public static PairElement parse(Node node, int idx) throws XmlException {
        PairElement pairElement = new PairElement();
        pairElement.setNode(node);
        pairElement.setIndex(idx);
        // Read once here; decides for the whole loop whether to filter by name or to take the
        // first child.
        final boolean b = TimeStampNode.isFlagSet();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            // On the normal path, non-element children with a null local name are passed over
            // before equals is called on the name.
            if (childNodes.item(i).getLocalName() == null && !b) {
                continue;
            }
            // A child named strings[0] becomes the first part. On the normal path, matches is then
            // tested again against strings[2] for the second part.
            boolean matches = childNodes.item(i).getLocalName().equals(strings[0]);
            if (!b) {
                if (matches) {
                    pairElement.setFirstPart(FirstPart.parse(childNodes.item(i)));
                }
                matches = childNodes.item(i).getLocalName().equals(strings[2]);
            }
            // With the flag set, this check still uses the strings[0] result, so a matching first
            // child becomes the SecondPart.
            if (matches) {
                pairElement.setSecondPart(SecondPart.parse(childNodes.item(i)));
            }
            if (b) {
                break;
            }
        }
        return pairElement;
    }


    private static final String[] strings;

    // decodes the string table
    static {
        // Decodes chunk by chunk. Each character is XORed with key combined with a constant chosen
        // by index modulo 7. The character after each chunk gives the next chunk's length. After
        // the first data string is used up, one more pass runs with fresh data, a new key and a
        // chunk length of 16, and lastPart then ends the loop.
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 14;
        int pos = -1;
        int key = 13;
        boolean lastPart = false;
        for (; ; ) {
            pos++;
            if (data.isEmpty()) {
                break;
            }
            char[] cs = data.substring(pos, pos + chunkLength).toCharArray();
            int l = 0;
            do {
                switch (l % 7) {
                    case 0:
                        cs[l] ^= key ^ 0x0027;
                        break;
                    case 1:
                        cs[l] ^= key ^ 0x003D;
                        break;
                    case 2:
                        cs[l] ^= key ^ 0x001B;
                        break;
                    case 3:
                        cs[l] ^= key ^ 0x003F;
                        break;
                    case 4:
                        cs[l] ^= key ^ 0x0043;
                        break;
                    case 5:
                        cs[l] ^= key ^ 0x0068;
                        break;
                    default:
                        cs[l] ^= key ^ 0x0067;
                        break;
                }
                l++;
            } while (l < cs.length);
            decoded[count++] = new String(cs).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 16;
            pos = -1;
            key = 78;
            lastPart = true;
        }
        strings = decoded;
        // Assigned only once the table exists, since elementName depends on it.
        elementName = strings[3];
    }
}
