/*
 * Models a request element with optional token, signature and nonce children, and converts it to
 * and from XML. parse walks the node's direct children and dispatches each one by local name to
 * the matching child class's parse. encode writes a start tag followed by each present child's own
 * serialized bytes. A static mode is set to 89 when the class initializes, can be changed through
 * setMode, and is shared by every instance and by the child parses. When the mode is 0, parse
 * skips all children and encode leaves out the token and signature. Tag names and error messages
 * come from a table decoded at class initialization.
 */
package pl.com.galmelix.xml.tasks.request;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Request extends AbstractXmlNode {
    /**
     * Set to the first decoded string, which encode also passes to writeElement after the
     * children.
     */
    public final static String root;

    private Signature2 signature = null;
    private Nonce nonce = null;
    private Token token = null;
    /**
     * Because the mode is static, one setMode call changes encoding and parsing for every request
     * and for every later child parse.
     */
    private static int mode;


    public Request() {

    }

    public String getSignature() {
        // When modeFlag() is 0 (nonzero mode), the signature is read directly, so it must already
        // be set. With mode 0, a missing signature gives "".
        return modeFlag() == 0? (this.signature == null? "": this.signature.getValue()): this.signature.getValue();
    }

    public void setSignature(Signature2 signature) {
        this.signature = signature;
    }

    public String getNonce() {
        // This is the reverse of getSignature: with mode 0 the nonce is read directly, and with
        // any other mode a missing nonce gives "".
        return getMode() == 0? this.nonce.getValue(): this.nonce == null? "": this.nonce.getValue();
    }

    public void setNonce(Nonce nonce) {
        this.nonce = nonce;
    }

    public String getToken() {
        // Same rule as getNonce, applied to the token.
        return getMode() == 0? this.token.getValue(): this.token == null? "": this.token.getValue();
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public  byte[] encode(String prefix, String uri) {
        XmlWriter writer = new XmlWriter(prefix, uri);
        // The start tag uses table[3]. Children follow in the fixed order token, signature, nonce,
        // each encoded by its own class with the same prefix and URI.
        writer.writeStartTag(table[3], initialized);
        // With mode 0, only the nonce can appear in the output.
        if (getMode() != 0) {
            if (this.token != null) {
                writer.writeRawBytes(this.token.encode(prefix, uri));
            }
                if (this.signature != null) {
                    writer.writeRawBytes(this.signature.encode(prefix, uri));
                }
        }
        if (this.nonce != null) {
            writer.writeRawBytes(this.nonce.encode(prefix, uri));
        }
        writer.writeElement(table[0]);
        return writer.toByteArray();
    }

    public static Request parse(Node node) throws XmlException {
        Request request = new Request();
        // The mode is read once here, so a setMode call made while this loop runs does not change
        // this request's result.
        int modeValue = getMode();
        request.setNode(node);
        NodeList list = node.getChildNodes();
        for (int index = 0; index < list.getLength(); index++) {
            // With mode 0 the loop stops on its first pass and leaves all three children null, but
            // the empty-list check below still applies.
            if (modeValue == 0) {
                break;
            }
            String name = list.item(index).getLocalName();
            // Nodes without a local name, such as text or comment nodes, are skipped.
            if (name == null) {
                continue;
            }
            // Names are matched against table entries 4, 2 and 1. Unknown names are ignored, and a
            // repeated name replaces the child parsed before it.
            if (name.equals(table[4])) {
                request.setSignature(Signature2.parse(list.item(index)));
            } else if (list.item(index).getLocalName().equals(table[2])) {
                request.setToken(Token.parse(list.item(index)));
            } else if (list.item(index).getLocalName().equals(table[1])) {
                request.setNonce(Nonce.parse(list.item(index)));
            }
        }
        // Only a node with no children at all is rejected. A node whose children all fail to match
        // still yields a request with null fields.
        if (list.getLength() == 0) {
            throw new XmlException(table[5]);
        }

        return request;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }

    public static int modeFlag() {
        // The flag is inverted: mode 0 gives 10 and any other mode gives 0. As a result, child
        // parses that test modeFlag() == 0 act like Nonce's getMode() != 0 test.
        if (getMode() == 0) {
            return 10;
        } else {
            return 0;
        }
    }

    // decodes the string table from two encoded blocks, each with its own key
    static {
        String[] strings = new String[6];
        int length = 0;
        String data = "";
        int len = data.length();
        char c = '\016';

        // This also runs when a child class first calls getMode or modeFlag, so the mode is 89
        // until setMode is called.
        setMode(89);

        int key = 53;
        boolean secondBlock = false;
        int index = -1;
        while (true) {
            ++index;
            if (data.isEmpty()) {
                break;
            }
            char[] carray = data.substring(index, index + c).toCharArray();
            int pos = 0;
            do {
                int temp;
                switch (pos % 7) {
                    case 0:
                        temp = 7;
                        break;
                    case 1:
                        temp = 118;
                        break;
                    case 2:
                        temp = 12;
                        break;
                    case 3:
                        temp = 65;
                        break;
                    case 4:
                        temp = 1;
                        break;
                    case 5:
                        temp = 77;
                        break;
                    default:
                        temp = 66;
                }
                carray[pos] = ((char) (carray[pos] ^ (key ^ temp)));
                pos++;
            } while (pos < carray.length);

            strings[length++] = new String(carray).intern();
            index += c;
            if (index < len) {
                c = data.charAt(index);
                continue;
            }
            // When the first block runs out, the loop reloads the data, resets the index and chunk
            // length, and switches the key to 104. Running out a second time ends decoding, and
            // both blocks fill the same six-slot array in order.
            if (secondBlock) {
                break;
            }
            data = "";
            len = data.length();
            c = '\016';
            index = -1;
            key = 104;
            secondBlock = true;
        }

        table = strings;
        root = strings[0];
    }

    private final static String table[];
}
