/*
 * Models the element that holds a stamp's generation date and time. decode accepts only a node
 * whose local name is NAME, keeps the node and takes the text of its first child as the value.
 * encodeXML serializes that value under names[0] through the inherited serialize. All three names
 * come from the static block, which fills them with one fixed XOR key.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/** Data i czas wygenerowania pieczątki. */

public class TimeStampTime extends SignatureElement {

    /**
     * Set to names[1]; decode accepts only nodes with this local name.
     */
    public static final String NAME;
    private static final String[] names;

    // Odczytanie zakodowanych nazw elementów.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = 13;
        int offset = -1;
        // Each segment's chars are XORed with 52 ^ mask, where mask cycles with pos % 7 (pos 0: 52
        // ^ 32 = 20). The char after a segment gives the next segment's length, and the loop ends
        // once offset passes packedLength.
        while (true) {
            offset++;
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 116;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (52 ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        names = decoded;
        NAME = names[1];
    }

    public byte[] encodeXML(String id, String algorithm) {
        return serialize(names[0], id, algorithm);
    }

    public static TimeStampTime decode(Node node) throws XmlException {
        String sessionKey = DataObject.getSessionKey();
        if (node.getLocalName().equals(names[1])) {
            TimeStampTime tst = new TimeStampTime();
            tst.setNode(node);
            // NodeList.item(0) gives null when the node has no children.
            Node child = node.getChildNodes().item(0);
            // The value is copied from the first child only when no session key is set and that
            // child exists; otherwise it falls back to an empty string.
            if (sessionKey == null && child != null) {
                tst.setValue(XmlTransformer.identity(child.getNodeValue()));
                return tst;
            }
            tst.setValue("");
            return tst;
        }
        // Any other local name fails with names[2] as the message.
        throw new XmlException(names[2]);
    }
}
