/*
 * Reads and writes a time-stamp data element built on DataObject. The decode method walks the
 * child nodes of a DOM element and keeps the first URI or Base64Binary child it finds, storing it
 * through the inherited setters. encodeXML passes a tag name from the class's string table to the
 * inherited writer. All names and the error message come from that table, which the static
 * initializer fills once at class load, before decode or encodeXML can run.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class DataTimeStampToAttach extends DataObject {

    public static final String elementName;

    private static final String[] strings;

    public DataTimeStampToAttach() {
        super();
    }

    public byte[] encodeXML(String encoding, String prefix) {
        return encodeXML(strings[4], encoding, prefix);
    }

    /**
     * The node is attached first, and children are read afterwards. A node with children that
     * contains no URI or Base64Binary child is still returned, with both fields left null.
     */
    public static DataTimeStampToAttach decode(Node node) throws XmlException {
        DataTimeStampToAttach element = new DataTimeStampToAttach();
        String sessionKey = DataObject.getSessionKey();

        element.setNode(node);

        NodeList childNodes = node.getChildNodes();
        int i = 0;

        // reading stops at the first URI or Base64Binary child
        while (i < childNodes.getLength() && sessionKey == null) {
            String localName = childNodes.item(i).getLocalName();

            if (localName != null) {
                if (localName.equals(strings[1])) {
                    element.setURI(URI.decode(childNodes.item(i)));
                    break;
                } else if (childNodes.item(i).getLocalName().equals(strings[2])) {
                    element.setBase64Binary(Base64Binary.decode(childNodes.item(i)));
                    break;
                }
            }
            i++;
        }

        // Checked only after the loop, so just an element with no children at all is rejected. An
        // element holding nothing but whitespace text still passes.
        if (childNodes.getLength() == 0) {
            throw new XmlException(strings[3]);
        }

        return element;
    }

    // Decodes the string table from two length-prefixed blobs, each with its own key
    static {
        String[] decoded = new String[5];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char partLength = '\u0015';
        int pos = -1;
        int key = 81;
        boolean secondBlob = false;
        while (true) {
            if (blob.isEmpty()) {
                break;
            }
            char[] chars = blob.substring(++pos, pos + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 6;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // After each part, the character at the new position gives the length of the next
            // part. Once the first blob is used up, the state resets to the second blob, with its
            // own key and first length. The loop ends when the second blob is exhausted too.
            if ((pos += partLength) < blobLength) {
                partLength = blob.charAt(pos);
            } else if (!secondBlob) {
                blob = "";
                blobLength = "".length();
                partLength = '2';
                pos = -1;
                key = 17;
                secondBlob = true;
            } else {
                break;
            }
        }
        // Entry 0 is the element name. Entries 1 and 2 are matched against child local names,
        // entry 3 is the error message for a childless node, and entry 4 is the tag written by
        // encodeXML.
        strings = decoded;
        elementName = strings[0];
    }
}
