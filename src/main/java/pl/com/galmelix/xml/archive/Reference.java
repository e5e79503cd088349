package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;

/**
 * Reference.
 */

public class Reference extends pl.com.galmelix.xml.AbstractXmlNode {
    /**
     * Tag for element
     */

    public static final String TAG;

    private static final String[] attributeNames;

    static {
        String[] decoded = new String[5];
        int count = unpack("", '\t', 126, decoded, 0);
        unpack("", '\u0003', 89, decoded, count);
        attributeNames = decoded;
        TAG = attributeNames[0];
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
                        key = 69;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 69;
                        break;
                    case 4:
                        key = 65;
                        break;
                    case 5:
                        key = 30;
                        break;
                    default:
                        key = 75;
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

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s;
    }

    public static Reference parse(Node xmlnode) throws Exception {
        String[] flags = FlowGuard.flags();
        if (xmlnode.getLocalName() != null) {
            Reference reference = new Reference();
            Node attribute = xmlnode.getAttributes().getNamedItem(attributeNames[1]);
            if (flags != null && attribute == null) {
                return reference;
            }
            reference.setText(attribute.getNodeValue());
            return reference;
        }
        throw new pl.com.galmelix.xml.XmlException(attributeNames[4]);
    }

    public byte[] toBytes(String s, String s1) {
        pl.com.galmelix.xml.XmlWriter xmlwriter = new pl.com.galmelix.xml.XmlWriter(s, s1);
        String[] flags = FlowGuard.flags();
        xmlwriter.writeIndentedText(attributeNames[2]);
        if (flags != null) {
            if (text != null) {
                xmlwriter.writeAttribute(attributeNames[3], text);
            }
            xmlwriter.writeEndTag(initialized);
            xmlwriter.writeElement(attributeNames[0]);
        }
        return xmlwriter.toByteArray();
    }
}
