/*
 * Represents the digest-value element of a signature. It holds one text value from
 * SignatureElement, serializes under a name that ends with a static table entry, and builds
 * instances from DOM nodes. The table is filled once at class load, and its second entry is also
 * published as namespace. parse rejects nodes whose local name differs from the third entry, then
 * copies the first child's text only while the shared SignatureElement state is non-zero.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class DigestValue extends SignatureElement {

    private static final String[] STRINGS;
    public static final String namespace;
    static {

        // decodes the encoded string table chunk by chunk
        String[] strings = new String[3];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = 40;
        int offset = -1;

        while (true) {

            offset++;
            if (data.isEmpty()) {
                break;
            }
            // Each char of a chunk is XORed with 20 ^ mask, where the mask is chosen by the char's
            // position modulo 7, so positions 0 and 7 both use 20 ^ 32 = 52.
            char[] dd = data.substring(offset, offset + chunkLength).toCharArray();

            for (int i = 0; i < dd.length; i++) {

                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 41;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                dd[i] = (char) (dd[i] ^ (20 ^ mask));
            }

            strings[count++] = new String(dd).intern();

            // The char right after a chunk holds the next chunk's length, and the offset++ at the
            // top of the loop steps over it.
            if ((offset += chunkLength) >= dataLength) {
                break;
            }
            chunkLength = data.charAt(offset);
        }

        STRINGS = strings;
        namespace = STRINGS[1];
    }

    public byte[] serializeWithNamespace(String aPrefix, String aEncoding) {
        return super.serialize(Environment.getPrefix() + STRINGS[1], aPrefix, aEncoding);

    }

    @Override
    public byte[] serialize(String aPrefix, String aEncoding, String aNamespaceUri) {
        return super.serialize(aPrefix + STRINGS[1], aEncoding, aNamespaceUri);

    }

    public static DigestValue parse(Node aDigestValue) throws XmlException {

        int state = getState();

        if (!aDigestValue.getLocalName().equals(STRINGS[2])) {
            throw new XmlException(STRINGS[0]);
        }

        DigestValue dm = new DigestValue();
        dm.setNode(aDigestValue);

        Node pc = aDigestValue.getChildNodes().item(0);

        String text = "";
        // With state zero the node is attached but the value stays null.
        if (state == 0) {
            return dm;
        }
        // Only the first child is read, so text split over several child nodes keeps just its
        // first piece.
        if (pc != null) {
            text = XmlTransformer.identity(pc.getNodeValue());
        }

        dm.setValue(text);

        return dm;

    }
}
