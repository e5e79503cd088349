/*
 * Reads a DOM element into a map of string pairs, one pair per matching child entry. fromNode
 * first checks the root's local name against a decoded constant. It then parses each child with
 * the expected local name through DictionaryEntry and stores that entry's key and value. The names
 * and the error message come from keys, which the static initializer builds by splitting two
 * encoded sources into length-prefixed parts and XOR-decoding each part.
 */
package pl.com.galmelix.xml.archive;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

public class Dictionary extends AbstractXmlNode {
    public static final String ELEMENT_NAME;

    private HashMap<String, String> attributes = new HashMap<String, String>();

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public static Dictionary fromNode(Node root) throws Exception {
        // getLocalName is dereferenced without a null check, so a root without a local name throws
        // NullPointerException here.
        if (!root.getLocalName().equals(keys[0])) {
            throw new XmlException(keys[2]);
        }
        Dictionary dictionary = new Dictionary();
        HashMap<String, String> attributes = new HashMap<String, String>();
        NodeList items = root.getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            if (item.getLocalName() == null) {
                continue;
            }
            if(item.getLocalName().equals(keys[1])) {
                DictionaryEntry entry = DictionaryEntry.parse(item);
                // HashMap.put overwrites, so when two entries share a key, the later one in
                // document order wins.
                attributes.put(entry.getKey(), entry.getValue());
            }
        }
        dictionary.setAttributes(attributes);
        return dictionary;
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
        int key = 123;
        boolean secondSource = false;
        while (true) {
            if (source.isEmpty()) {
                break;
            }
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
            // The second source restarts at pos -1, with a first part of 39 characters and key 40.
            partLength = '\'';
            pos = -1;
            key = 40;
        }
        keys = decoded;
        ELEMENT_NAME = keys[3];
    }

    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 20;
                    break;
                case 4:
                    mask = 39;
                    break;
                case 5:
                    mask = 78;
                    break;
                default:
                    mask = 63;
                    break;
            }
            // With key 123, position 0 is XORed with 123 ^ 103 = 28; the seven masks cycle, so
            // position 7 reuses 28.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        }
        // intern returns the canonical instance, so equal decoded constants share one String
        // object.
        return new String(chars).intern();
    }
}
