package pl.com.galmelix.xml.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

public class Index extends AbstractXmlNode {
    public static final String ELEMENT_NAME;

    private ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
    private HashMap<String, LinkedList<String>> index2 = new HashMap<String, LinkedList<String>>();

    public ArrayList<IndexEntry> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<IndexEntry> entries) {
        this.entries = entries;
    }

    public HashMap<String, LinkedList<String>> getIndex2() {
        return index2;
    }

    public void setIndex(HashMap<String, LinkedList<String>> index) {
        this.index2 = index;
    }

    public static Index fromNode(Node root) throws Exception {
        if (!root.getLocalName().equals(keys[0])) {
            throw new XmlException(keys[3]);
        }
        Index index = new Index();
        HashMap<String, LinkedList<String>> index2 = new HashMap<String, LinkedList<String>>();
        ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
        NodeList items = root.getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            if (item.getLocalName() == null) {
                continue;
            }
            if (item.getLocalName().equals(keys[2])) {
                entries.add(IndexEntry.parse(item));
            }
        }
        index.setEntries(entries);

        for (int i = 0; i < entries.size(); i++) {
            IndexEntry item = entries.get(i);
            String key = item.getKey();
            LinkedList<String> values;
            if (index2.containsKey(key)) {
                values = index2.get(key);
            } else {
                values = new LinkedList<String>();
            }
            values.add(item.getValue());
            index2.put(key, values);
        }

        index.setIndex(index2);
        return index;
    }

    private static final String[] keys;

    // Decodes the string constants of this class from two encoded sources.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String source = "";
        int length = source.length();
        char partLength = '\u0014';
        int pos = -1;
        int key = 108;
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
            partLength = '\u0003';
            pos = -1;
            key = 119;
        }
        keys = decoded;
        ELEMENT_NAME = keys[1];
    }

    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 49;
                    break;
                case 3:
                    mask = 37;
                    break;
                case 4:
                    mask = 5;
                    break;
                case 5:
                    mask = 86;
                    break;
                default:
                    mask = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        }
        return new String(chars).intern();
    }
}
