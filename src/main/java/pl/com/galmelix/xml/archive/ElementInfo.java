package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Information about exchanged element.
 */

public class ElementInfo extends pl.com.galmelix.xml.AbstractXmlNode {
    /**
     * Tag for element
     */

    public static final String TAG;

    private static final String[] names;

    static {
        String[] decoded = new String[9];
        int count = unpack("", '\u000b', 70, decoded, 0);
        unpack("", '\r', 80, decoded, count);
        names = decoded;
        TAG = names[8];
    }

    /**
     * Decodes the length-prefixed segments of a packed string into the table
     *
     * @return number of entries filled in the table so far
     */

    private static int unpack(String packed, int length, int base, String[] table, int count) {
        int position = 0;
        while (true) {
            if (packed.isEmpty()) {
                return count;
            }
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        key = 111;
                        break;
                    case 4:
                        key = 60;
                        break;
                    case 5:
                        key = 125;
                        break;
                    default:
                        key = 61;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (base ^ key));
            }
            table[count++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * Name of exchanged element
     */

    private String name = "";

    /**
     * URL of exchanged element when applicable
     */

    private String url = "";

    /**
     * Description of exchanged element
     */

    private String description = "";

    /**
     * Type of exchanged element
     */

    private String type = "";

    /**
     * Value for exchanged element when applicable
     */

    private String value = "";

    /**
     * Key describing exchanged element, kept in lower case
     */

    private String key = "";

    /**
     * Returns name of exchanged element
     *
     * @return name of exchanged element
     */

    public String getName() {
        return name;
    }

    /**
     * Sets name of exchanged element
     *
     * @param s name of exchanged element
     */

    public void setName(String s) {
        name = s;
    }

    /**
     * Returns URL of exchanged element when applicable
     *
     * @return URL of exchanged element when applicable
     */

    public String getUrl() {
        return url;
    }

    /**
     * Sets URL of exchanged element when applicable
     *
     * @param s URL of exchanged element when applicable
     */

    public void setUrl(String s) {
        url = s;
    }

    /**
     * Returns description of exchanged element
     *
     * @return description of exchanged element
     */

    public String getDescription() {
        return description;
    }

    /**
     * Sets description of exchanged element
     *
     * @param s description of exchanged element
     */

    public void setDescription(String s) {
        description = s;
    }

    /**
     * Returns type of exchanged element
     *
     * @return type of exchanged element
     */

    public String getType() {
        return type;
    }

    /**
     * Sets type of exchanged element
     *
     * @param s type of exchanged element
     */

    public void setType(String s) {
        type = s;
    }

    /**
     * Returns value for exchanged element when applicable
     *
     * @return value for exchanged element when applicable
     */

    public String getValue() {
        return value;
    }

    /**
     * Sets value for exchanged element when applicable
     *
     * @param s value for exchanged element when applicable
     */

    public void setValue(String s) {
        value = s;
    }

    /**
     * Returns key describing exchanged element
     *
     * @return key describing exchanged element
     */

    public String getKey() {
        return key.toLowerCase();
    }

    /**
     * Sets key describing exchanged element
     *
     * @param s key describing exchanged element
     */

    public void setKey(String s) {
        key = s.toLowerCase();
    }

    /**
     * Creates ElementInfo object and fills it with values parsed from node
     *
     * @param node XML node corresponding to ElementInfo
     * @return ElementInfo object filled with values parsed from node
     * @exception pl.com.galmelix.xml.XmlException Node is not supported
     */

    public static ElementInfo parse(Node node) throws Exception {
        String[] flags = FlowGuard.flags();
        if (node.getLocalName().equals(names[7])) {
            ElementInfo elementinfo = new ElementInfo();
            elementinfo.setNode(node);
            Node keyNode = node.getAttributes().getNamedItem(names[5]);
            Node parent;
            if (flags == null) {
                parent = keyNode;
            } else {
                if (keyNode != null) {
                    elementinfo.setKey(keyNode.getNodeValue());
                }
                parent = node;
            }
            NodeList nodelist = parent.getChildNodes();
            for (int i = 0; i < nodelist.getLength(); i++) {
                String s = nodelist.item(i).getLocalName();
                if (flags == null) {
                    // without flags only the first child is read, as the name
                    if (s.equals(names[0])) {
                        elementinfo.setName(nodelist.item(i).getChildNodes().item(0).getNodeValue());
                    }
                    break;
                }
                if (s == null) {
                    continue;
                }
                if (s.equals(names[0])) {
                    elementinfo.setValue(nodelist.item(i).getTextContent());
                } else if (s.equals(names[4])) {
                    elementinfo.setUrl(nodelist.item(i).getTextContent());
                } else if (s.equals(names[1])) {
                    elementinfo.setType(nodelist.item(i).getTextContent());
                } else if (s.equals(names[6])) {
                    elementinfo.setDescription(nodelist.item(i).getTextContent());
                } else if (s.equals(names[2])) {
                    elementinfo.setName(nodelist.item(i).getTextContent());
                }
            }
            return elementinfo;
        }
        throw new pl.com.galmelix.xml.XmlException(names[3]);
    }
}
