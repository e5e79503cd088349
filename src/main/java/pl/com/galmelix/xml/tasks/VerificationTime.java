/*
 * Holds the verification time as a text value and converts it to and from one XML element. The
 * static initializer fills the tags table once: encodeXML serializes under tags[2], while decode
 * accepts only a node whose local name is tags[0] and raises an exception with tags[1] otherwise.
 * decode reads the session key first and leaves the value empty when one is set.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class VerificationTime extends SignatureElement {

    /**
     * Set to tags[0], the name decode requires on its input node.
     */
    public static final String tagName;

    private final static String[] tags;

    // Decodes the packed string table.
    static {
        // Three entries: the accepted element name, the mismatch message, and the name used when
        // serializing.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0010';
        int offset = -1;
        while (true) {
            offset++;
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 34;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                // The same seven-step mask cycle as in VerificationResult but with the fixed key
                // 59; position 0 uses 59 ^ 45 = 22.
                chars[index] = (char) (chars[index] ^ (59 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // There is only one packed string, so the loop ends once it is used up.
            break;
        }
        tags = decoded;
        tagName = tags[0];
    }

    public VerificationTime() {
    }

    /**
     * Stores the text directly in the value field inherited from SignatureElement.
     */
    public VerificationTime(String value) {
        this.value = value;
    }

    /**
     * Delegates to the inherited serialize, passing tags[2] with the caller's namespace and
     * prefix.
     */
    public byte[] encodeXML(String ns, String pr) {
        byte[] inXml = serialize(tags[2], ns, pr);
        return inXml;
    }

    /**
     * Returns a new instance bound to the node, with its value taken from the node's first child.
     */
    public static VerificationTime decode(Node node) throws Exception {
        String sessionKey = DataObject.getSessionKey();
        if (node.getLocalName().equals(tags[0])) {
            VerificationTime verificationTime = new VerificationTime();
            verificationTime.setNode(node);
            // Only the first child is read; text split across several child nodes keeps just its
            // first piece.
            Node bNode = node.getChildNodes().item(0);
            // With no child or with a session key set, the value becomes the empty string rather
            // than null.
            if (sessionKey == null && bNode != null) {
                verificationTime.setValue(XmlTransformer.identity(bNode.getNodeValue()));
            } else {
                verificationTime.setValue("");
            }
            return verificationTime;
        }
        // Reached only when the local name differs from tags[0]; the plain Exception carries
        // tags[1] as its message.
        throw new Exception(tags[1]);
    }
}
