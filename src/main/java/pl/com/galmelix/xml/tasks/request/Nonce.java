/*
 * Represents the nonce child of a request, converting it between a DOM node and serialized bytes.
 * parse checks the node's local name against a decoded table string and stores the first child's
 * text as the value. encode hands the value to the inherited serialize under another table entry,
 * using the caller's prefix and URI. Whether parse keeps the child text depends on the static mode
 * held by Request, which is read on each call. The string table is filled once by the static
 * initializer before any method can use it.
 */
package pl.com.galmelix.xml.tasks.request;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class Nonce extends SignatureElement {
    /**
     * Set during class initialization to the first decoded table string, the same entry that parse
     * compares local names against.
     */
    public final static String elementName;

    public Nonce(String value) {
        this.value = value;
    }

    public byte[] encode(String prefix, String uri) {
        return serialize(table[2], prefix, uri);
    }

    public Nonce() {

    }

    public static Nonce parse(Node node) throws XmlException {
        // Calling Request.getMode runs Request's static initializer if it has not run yet, which
        // sets the mode to 89.
        int modeFlag = Request.getMode();
        if (node.getLocalName().equals(table[0])) {
            Nonce nonce = new Nonce();
            nonce.setNode(node);
            Node child = node.getChildNodes().item(0);
            // Example: with mode 89 the child's text is kept. With mode 0, or with a node that has
            // no children, control falls through to an empty value.
            if (modeFlag != 0)
                if (child != null){
                    nonce.setValue(XmlTransformer.identity(child.getNodeValue()));
                    return nonce;
                }

            nonce.setValue("");
            return nonce;
        } else {
            // A node with any other local name is rejected, with table[1] as the message.
            throw new XmlException(table[1]);
        }
    }

    // decodes the string table
    static {
        String[] strings = new String[3];
        int index = 0;
        String data = "";
        int len = data.length();
        char c = '\017';
        int key = 72;
        int trim = -1;

        while (true) {
            ++trim;
            if (data.isEmpty()) {
                break;
            }
            // Each chunk is c characters long and starts just after its length character. trim
            // begins at -1 so that the first ++trim lands on 0, and the first length comes from
            // the constant 15 rather than from the data.
            char[] carray = data.substring(trim, trim + c).toCharArray();
            int length = 0;
            do {
                int temp;
                // The per-position value repeats every 7 characters, so positions 0, 7 and 14
                // share one mask, which is then combined with the fixed key.
                switch (length % 7) {
                    case 0:
                        temp = 94;
                        break;
                    case 1:
                        temp = 127;
                        break;
                    case 2:
                        temp = 77;
                        break;
                    case 3:
                        temp = 11;
                        break;
                    case 4:
                        temp = 104;
                        break;
                    case 5:
                        temp = 90;
                        break;
                    default:
                        temp = 35;
                }

                carray[length] = ((char) (carray[length] ^ (key ^ temp)));
                length++;
            } while (length < carray.length);

            strings[index++] = new String(carray).intern();
            // trim now points at the next chunk's length character. With c = 15 the first chunk
            // covers indexes 0 to 14, the next length sits at 15, and after ++trim the next chunk
            // starts at 16.
            trim += c;
            if (trim < len) {
                c = data.charAt(trim);
                continue;
            }
            break;
        }

        // Slots that no chunk reached stay null in the three-slot array.
        table = strings;
        elementName = strings[0];
    }

    private final static String table[];
}
