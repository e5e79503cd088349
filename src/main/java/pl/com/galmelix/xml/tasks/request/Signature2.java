/*
 * Represents the signature child of a request, converting it between a DOM node and serialized
 * bytes. parse checks the node's local name against table[2] and stores the first child's text as
 * the value, but only while Request.modeFlag() is 0. encode passes the value to the inherited
 * serialize under table[0], with the caller's prefix and URI. The table is decoded once by the
 * static initializer, and elementName is taken from its first entry.
 */
package pl.com.galmelix.xml.tasks.request;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class Signature2 extends SignatureElement {
    public final static String elementName;

    public Signature2(String value) {
        this.value = value;
    }

    public byte[] encode(String prefix, String uri) {
        return serialize(table[0], prefix, uri);
    }

    public Signature2() {

    }

    public static Signature2 parse(Node node) throws XmlException {
        // modeFlag() is 0 for any nonzero mode. With the default mode of 89 the child text is
        // therefore kept, while with mode 0 the flag is 10 and the value becomes "".
        int modeFlag = Request.modeFlag();
        if (node.getLocalName().equals(table[2])) {
            Signature2 signature = new Signature2();
            signature.setNode(node);
            // Only the first child node is read, and any further child nodes are ignored.
            Node child = node.getChildNodes().item(0);
            if (modeFlag == 0)
                if (child != null){
                    signature.setValue(XmlTransformer.identity(child.getNodeValue()));
                    return signature;
                }

            signature.setValue("");
            return signature;
        } else {
            // Any other local name is rejected, with table[1] as the message.
            throw new XmlException(table[1]);
        }
    }

    // decodes the string table
    static {
        String[] strings = new String[3];
        int index = 0;
        String data = "";
        int len = data.length();
        char c = '\016';
        int key = 117;
        int trim = -1;

        while (true) {
            ++trim;
            if (data.isEmpty()) {
                break;
            }
            // The first chunk's length is the constant 14. Each later chunk starts just after the
            // length character that precedes it, which is why trim begins at -1 and is incremented
            // before each chunk.
            char[] carray = data.substring(trim, trim + c).toCharArray();
            int length = 0;
            do {
                int temp;
                // The position value repeats every 7 characters and is combined with the key 117,
                // so characters seven places apart get the same mask.
                switch (length % 7) {
                    case 0:
                        temp = 94;
                        break;
                    case 1:
                        temp = 88;
                        break;
                    case 2:
                        temp = 125;
                        break;
                    case 3:
                        temp = 65;
                        break;
                    case 4:
                        temp = 111;
                        break;
                    case 5:
                        temp = 101;
                        break;
                    default:
                        temp = 5;
                }

                carray[length] = ((char) (carray[length] ^ (key ^ temp)));
                length++;
            } while (length < carray.length);

            strings[index++] = new String(carray).intern();
            // Example: with c = 14 the first chunk covers indexes 0 to 13. The next length is read
            // at 14, and that chunk starts at 15.
            trim += c;
            if (trim < len) {
                c = data.charAt(trim);
                continue;
            }
            break;
        }

        // Slots that no chunk filled stay null in the three-slot array.
        table = strings;
        elementName = strings[0];
    }

    private final static String table[];
}
