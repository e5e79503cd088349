/*
 * Converts an OCSP response element to and from XML: encodeXML writes a start tag, the encoded
 * status child and, when no session key is set, the optional response-bytes child and the tagName
 * element. decode reads the DOM children back into a new instance. Both methods read
 * DataObject.getSessionKey() and change what they do depending on whether it is null. Element
 * names and the error message come from the strings table that the static initializer fills once,
 * when the class loads.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class OCSPResponse extends AbstractXmlNode {

    /**
     * encodeXML calls encodeXML on this field without a null check, so it must be set before
     * encoding.
     */
    private OCSPResponseStatus ocspResponseStatus;
    /**
     * Optional: it is encoded only when non-null, and only when no session key is set.
     */
    private OCSPResponseBytes ocspResponseBytes;

    /**
     * Encodes this element, together with the elements it contains, as an XML fragment.
     */
    public byte[] encodeXML(String encoding, String indent) {
        XmlWriter output = new XmlWriter(encoding, indent);
        // The start-tag name is strings[2]; the initialized flag comes from AbstractXmlNode.
        output.writeStartTag(strings[2], initialized);
        String sessionKey = DataObject.getSessionKey();
        output.writeRawBytes(ocspResponseStatus.encodeXML(encoding, indent));
        // With a session key set, the output stops after the status, so neither the bytes child
        // nor tagName is written.
        if (sessionKey == null) {
            if (this.ocspResponseBytes != null) output.writeRawBytes(this.ocspResponseBytes.encodeXML(encoding, indent));
            output.writeElement(tagName);
        }
        return output.toByteArray();
    }

    /**
     * Reads a new instance from the child elements of the given node.
     */
    public static OCSPResponse decode(Node node) throws XmlException {
        // The same session-key test as in encodeXML decides whether any children are read.
        String sessionKey = DataObject.getSessionKey();
        OCSPResponse ocspResponse = new OCSPResponse();
        NodeList children = node.getChildNodes();
        // with a session key the children are not read
        int startIndex = children.getLength();
        if (sessionKey == null) {
            // Without a session key, a node with no children is rejected, with strings[3] as the
            // message.
            if (startIndex == 0) throw new XmlException(strings[3]);
            // The source node is recorded only on the path that reads children.
            ocspResponse.setNode(node);
            startIndex = 0;
        }
        for (int i = startIndex; i < children.getLength(); i++) {
            String localName = children.item(i).getLocalName();
            if (sessionKey == null) {
                // DOM gives a null local name for nodes such as text and comments, so only named
                // nodes are compared.
                if (localName == null) continue;
                localName = children.item(i).getLocalName();
            }
            // strings[4] is the status child's name.
            boolean matches = localName.equals(strings[4]);
            if (sessionKey == null) {
                if (matches) {
                    OCSPResponseStatus status = OCSPResponseStatus
                            .decode(children.item(i));
                    ocspResponse.setOcspResponseStatus(status);
                    // The method returns on the first status child, so for children [status,
                    // bytes] only the status is set.
                    if (sessionKey == null) return ocspResponse;
                }
                // A child that is not the status is tested again against strings[1], the bytes
                // child's name.
                matches = children.item(i).getLocalName()
                        .equals(strings[1]);
            }
            if (matches) {
                OCSPResponseBytes responseBytes = OCSPResponseBytes
                        .decode(children.item(i));
                ocspResponse.setOcspResponseBytes(responseBytes);
                // It also returns after the first bytes child, so at most one of the two fields is
                // filled per call.
                if (sessionKey == null) return ocspResponse;
            }
            if (sessionKey != null) return ocspResponse;
        }
        // Reached when no child matched, or with a session key, where the loop starts at the
        // length and never runs.
        return ocspResponse;
    }

    public OCSPResponseStatus getOcspResponseStatus() {
        return ocspResponseStatus;
    }

    public void setOcspResponseStatus(OCSPResponseStatus ocspResponseStatus) {
        this.ocspResponseStatus = ocspResponseStatus;
    }

    public OCSPResponseBytes getOcspResponseBytes() {
        return ocspResponseBytes;
    }

    public void setOcspResponseBytes(OCSPResponseBytes ocspResponseBytes) {
        this.ocspResponseBytes = ocspResponseBytes;
    }

    /**
     * Taken from strings[0] and passed to writeElement after the children.
     */
    public static final String tagName;
    // Decodes the string table: two sources of length-prefixed chunks, each XOR-ed with a key and a 7-entry mask
    static {
        String[] decoded = new String[5];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '\f';
        int pos = -1;
        int key = 115;
        boolean secondSource = false;
        // The source holds chunks in a row; after each chunk comes a char giving the next chunk's
        // length, and the first length is set in chunkLength.
        while (true) {
            pos++;
            if (source.isEmpty()) {
                break;
            }
            String chunk = source.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            int n = 0;
            do {
                int mask;
                switch (n % 7) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 32;
                    break;
                case 4:
                    mask = 8;
                    break;
                case 5:
                    mask = 59;
                    break;
                default:
                    mask = 98;
                    break;
                }
                // Each char is XOR-ed with the key and the mask for position n mod 7, so the
                // eighth char reuses the first mask.
                chars[n] = (char) (chars[n] ^ (key ^ mask));
                n++;
            } while (n < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < sourceLength) {
                chunkLength = source.charAt(pos);
                continue;
            }
            // When the first source is used up, the loop switches to the second with a new first
            // length and key, and stops after that one.
            if (secondSource) break;
            source = "";
            sourceLength = ""
                    .length();
            chunkLength = ')';
            pos = -1;
            key = 103;
            secondSource = true;
        }
        strings = decoded;
        tagName = OCSPResponse.strings[0];
    }

    /**
     * Indexes used: 0 tagName, 1 bytes child, 2 start tag, 3 error message, 4 status child.
     */
    private static final String[] strings;
    
}
