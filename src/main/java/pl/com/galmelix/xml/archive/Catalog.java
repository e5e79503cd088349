/*
 * Builds a list of Reference objects from the child elements of a DOM node and writes them back
 * out as XML bytes. fromNode walks the children once and keeps those whose local name matches a
 * decoded constant. serialize emits a start tag, then each item's own bytes in list order, then
 * the element named by ELEMENT_NAME. Every name it compares or writes comes from keys, which the
 * static initializer fills before any method can run.
 */
package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Catalog extends AbstractXmlNode {
    public static final String ELEMENT_NAME;

    /**
     * Has no initializer, so it stays null until setItems or fromNode assigns it; serialize loops
     * over it directly and throws NullPointerException on a fresh Catalog.
     */
    private ArrayList<Reference> items;

    public ArrayList<Reference> getItems() {
        return items;
    }

    public void setItems(ArrayList<Reference> items) {
        this.items = items;
    }

    /**
     * Only a root with no local name is rejected, and the root's name itself is never compared.
     * Children without a local name, such as text or comments, are skipped, so the result keeps
     * the matching elements in document order.
     */
    public static Catalog fromNode(Node root) throws Exception {
        if (root.getLocalName() == null) {
            throw new XmlException(keys[2]);
        }
        Catalog dictionary = new Catalog();
        ArrayList<Reference> items = new ArrayList<Reference>();
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getLocalName() == null) {
                continue;
            }
            if(nodes.item(i).getLocalName().equals(keys[1])) {
                items.add(Reference.parse(nodes.item(i)));
            }
        }
        dictionary.setItems(items);
        return dictionary;
    }


    public byte[] serialize(String indent, String newLine) {
        XmlWriter xml = new XmlWriter(indent, newLine);
        xml.writeStartTag(keys[3], initialized);
        for (Reference item : items) {
            xml.writeRawBytes(item.toBytes(indent, newLine));
        }
        xml.writeElement(ELEMENT_NAME);
        return xml.toByteArray();
    }

    private static final String[] keys;

    // Decodes the string constants of this class from two encoded sources.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String source = "";
        int length = source.length();
        char partLength = '\n';
        int pos = -1;
        int key = 25;
        boolean secondSource = false;
        while (true) {
            if (source.isEmpty()) {
                break;
            }
            // Because ++pos runs first, both bounds use the updated pos: starting from pos -1 with
            // length 10, this takes chars 0 to 9, and char 10 then holds the next part's length.
            String part = source.substring(++pos, pos + partLength);
            decoded[count++] = decode(part, key);
            if ((pos += partLength) < length) {
                partLength = source.charAt(pos);
                continue;
            }
            if (secondSource) {
                break;
            }
            secondSource = true;
            source = "";
            length = source.length();
            partLength = '\u001c';
            pos = -1;
            key = 72;
        }
        keys = decoded;
        ELEMENT_NAME = keys[0];
    }

    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 88;
                    break;
                case 4:
                    mask = 116;
                    break;
                case 5:
                    mask = 34;
                    break;
                default:
                    mask = 86;
                    break;
            }
            // With key 25, position 0 is XORed with 25 ^ 78 = 87; the seven masks cycle, so
            // position 7 uses 87 again.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        }
        return new String(chars).intern();
    }

}
