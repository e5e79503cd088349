/*
 * Holds an optional revocation message and an optional revocation time for an OCSP certificate
 * status, and converts the status to and from XML. decode walks the DOM children of a status node
 * and sends each child, by its local name, to the matching child decode, storing the result
 * through the setters. encodeXML writes the start tag, then each child that is set, then
 * elementName. Both methods first read DataObject.getSessionKey(): when it is non-null, decode
 * returns an empty status and encodeXML leaves out the revocation message. The static initializer
 * fills the strings table, which supplies the tag names and the error message.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Java bean dla węzła statusu certyfikatu OCSP.
 */
public class OCSPCertStatus extends AbstractXmlNode {

    /**
     * Both children are optional: null means the child is absent, and encodeXML then skips it.
     */
    private OCSPRevocationMessage revocationMessage;
    private OCSPRevocationTime revocationTime;

    public byte[] encodeXML(String uri, String charset) {
        String sessionKey = DataObject.getSessionKey();
        XmlWriter writer = new XmlWriter(uri, charset);
        writer.writeStartTag(strings[1], initialized);
        
        // The message is written before the time, so the output always has that order, although
        // decode accepts the children in either order.
        if (sessionKey == null && revocationMessage != null) {
            writer.writeRawBytes(revocationMessage.encodeXML(uri, charset));
        }
        if (revocationTime != null) {
            writer.writeRawBytes(revocationTime.encodeXML(uri, charset));
        }
        writer.writeElement(elementName);
        return writer.toByteArray();
    }

    public static OCSPCertStatus decode(Node node) throws XmlException {
        OCSPCertStatus status = new OCSPCertStatus();
        String sessionKey = DataObject.getSessionKey();
        NodeList nodes = node.getChildNodes();
        // A node with no child nodes at all is rejected, with strings[0] as the message, but only
        // while the session key is null.
        if (sessionKey == null && nodes.getLength() == 0) {
            throw new XmlException(strings[0]);
        }
        if (sessionKey != null) {
            return status;
        }
        // This is reached only when the session key is null, so the node is recorded only in that
        // case.
        status.setNode(node);
        // Children whose local name is null, such as text nodes, are skipped. A child that matches
        // neither name is ignored, and a repeated child overwrites the earlier one.
        for (int i = 0; i < nodes.getLength(); i++) {
            String localName = nodes.item(i).getLocalName();
            if (localName != null) {
                if (nodes.item(i).getLocalName().equals(strings[4])) {
                    OCSPRevocationMessage message = OCSPRevocationMessage.decode(nodes.item(i));
                    status.setOcspRevocationMessage(message);
                } else if (nodes.item(i).getLocalName().equals(strings[3])) {
                    OCSPRevocationTime time = OCSPRevocationTime.decode(nodes.item(i));
                    status.setOcspRevocationTime(time);
                }
            }
        }
        return status;
    }

    public OCSPRevocationMessage getOcspRevocationMessage() {
        return revocationMessage;
    }

    public void setOcspRevocationMessage(OCSPRevocationMessage revocationMessage) {
        this.revocationMessage = revocationMessage;
    }

    public OCSPRevocationTime getOcspRevocationTime() {
        return revocationTime;
    }

    public void setOcspRevocationTime(OCSPRevocationTime revocationTime) {
        this.revocationTime = revocationTime;
    }

    public static final String elementName;

    private static final String[] strings;

    static {
        // odszyfrowanie zakodowanych napisów (dwa zestawy z różnymi kluczami)
        String[] decoded = new String[5];
        // Fills decoded from packed text in up to two passes. Each part is a substring of
        // partLength chars, and every char in it is XORed with key ^ mask, where mask cycles
        // through seven values by index % 7. For example, at index 8 the mask is 102 (8 % 7 = 1),
        // so in the first pass the char is XORed with 105 ^ 102 = 15. Each result is interned into
        // the next slot of decoded.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = 43;
        int pos = -1;
        int key = 105;
        boolean secondPart = false;
        while (true) {
            pos++;
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            // More text remains, so the char at pos gives the next part's length, and the pos++ at
            // the top of the loop steps past that char.
            if (pos < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            // secondPart is set when the loop switches to the second text, so the loop ends once
            // that text is used up. The second pass uses a first part length of 18 and a key of
            // 43.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = 18;
            pos = -1;
            key = 43;
            secondPart = true;
        }
        strings = decoded;
        elementName = strings[2];
    }
}
