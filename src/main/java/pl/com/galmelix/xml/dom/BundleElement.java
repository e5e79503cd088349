/*
 * Holds one first part and one second part for an XML node: parse builds it from a DOM node's
 * children, and serialize writes it back as bytes. parse gives each matching child to
 * FirstPart.parse or SecondPart.parse. serialize places the bytes that the two parts produce
 * between a start tag and a closing element. Every tag and child name is an entry of the strings
 * table, which the static initializer fills during class initialization, before either method can
 * run. When TimeStampNode.isFlagSet() is true, parse looks at only the first child.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class BundleElement extends AbstractXmlNode {


    /**
     * Blank static final, assigned from strings[2] at the end of the static initializer; serialize
     * writes the same entry as the closing element.
     */
    public final static String elementName;


    /**
     * Null until setPrimary is called or parse finds a child named strings[1].
     */
    protected PrimaryElement primary = null;
    protected ItemList secondary = null;

    public ItemList getSecondary() {
        return this.secondary;
    }

    public void setSecondary(ItemList SecondaryList) {
        this.secondary = SecondaryList;
    }

    public PrimaryElement getPrimary() {
        return this.primary;
    }

    public void setPrimary(PrimaryElement primary) {
        this.primary = primary;
    }

    /**
     * Calls primary and secondary with no null check, so both must be set first. Each child gets
     * the caller's prefixes and newline unchanged, and its bytes are copied raw between the start
     * tag and the closing element.
     */
    public byte[] serialize(String elementPrefix, String namespacePrefix, String newLine) {
        XmlWriter xmlWriter = new XmlWriter(namespacePrefix, newLine);
        xmlWriter.writeStartTag(elementPrefix + strings[0], initialized);
        xmlWriter.writeRawBytes(this.primary.serialize(elementPrefix, namespacePrefix + "", newLine));
        xmlWriter.writeRawBytes(this.secondary.serialize(elementPrefix, namespacePrefix + "", newLine));
        xmlWriter.writeElement(elementPrefix + (strings[2]));
        return xmlWriter.toByteArray();

    }

    public static BundleElement parse(Node node, int idx) throws XmlException {
        BundleElement bundleElement = new BundleElement();
        // The flag is read once per call, so the whole loop takes one path.
        final boolean b = TimeStampNode.isFlagSet();
        bundleElement.setNode(node);
        bundleElement.setIndex(idx);
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            // Children without a local name, such as text nodes, are skipped on the normal path.
            // With the flag set they are not skipped.
            if (childNodes.item(i).getLocalName() == null && !b) {
                continue;
            }
            boolean matches = childNodes.item(i).getLocalName().equals(strings[1]);
            // Normal path: a child named strings[1] becomes the primary and one named strings[3]
            // becomes the secondary. A later child with the same name replaces the earlier result.
            if (!b) {
                if (matches) {
                    bundleElement.setPrimary(PrimaryElement.parse(childNodes.item(i), idx));
                }
                matches = childNodes.item(i).getLocalName().equals(strings[3]);
            }
            // With the flag set, matches still holds the strings[1] test, so a first child with
            // that name is parsed as an ItemList and stored as the secondary.
            if (matches) {
                bundleElement.setSecondary(ItemList.parse(childNodes.item(i), idx));
            }
            if (b)
                break;
        }
        return bundleElement;
    }


    private static final String[] strings;

    // decodes the string table
    static {
        // Each chunk of data is XORed one character at a time with key combined with one of seven
        // constants, chosen by position modulo 7, and is then interned into decoded. The character
        // after a chunk gives the length of the next chunk. When one data string runs out, a
        // second pass starts with its own data, key and chunk length, and lastPart stops the loop
        // after that pass.
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 9;
        int pos = -1;
        int key = 22;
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
                        cs[l] ^= key ^ 0x0030;
                        break;
                    case 1:
                        cs[l] ^= key ^ 0x0009;
                        break;
                    case 2:
                        cs[l] ^= key ^ 0x0060;
                        break;
                    case 3:
                        cs[l] ^= key ^ 0x000B;
                        break;
                    case 4:
                        cs[l] ^= key ^ 0x006C;
                        break;
                    case 5:
                        cs[l] ^= key ^ 0x005E;
                        break;
                    default:
                        cs[l] ^= key ^ 0x002F;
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
            chunkLength = 9;
            pos = -1;
            key = 114;
            lastPart = true;
        }
        strings = decoded;
        // Has to follow the assignment of strings, because elementName is a blank final that
        // depends on the table.
        elementName = strings[2];
    }
}
