/*
 * Converts the response-bytes element, which wraps one BasicOCSPResponse, to and from XML.
 * encodeXML always writes the start tag, the wrapped response and tagName, and ignores the session
 * key. decode reads children only when DataObject.getSessionKey() is null. Names and the error
 * message come from the strings table that the static initializer fills when the class loads.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class OCSPResponseBytes extends AbstractXmlNode {

    /**
     * Must be set before encodeXML, which calls it without a null check.
     */
    private BasicOCSPResponse basicOCSPResponse;

    /**
     * Encodes this element, together with the elements it contains, as an XML fragment.
     */
    public byte[] encodeXML(String encoding, String indent) {
        XmlWriter output = new XmlWriter(encoding, indent);
        // The start tag is strings[1], not tagName (strings[0]), which is written after the
        // content.
        output.writeStartTag(strings[1], initialized);
        output.writeRawBytes(basicOCSPResponse.encodeXML(encoding, indent));
        output.writeElement(tagName);
        return output.toByteArray();
    }

    /**
     * Reads a new instance from the child elements of the given node.
     */
    public static OCSPResponseBytes decode(Node node) throws XmlException {
        OCSPResponseBytes ocspResponseBytes = new OCSPResponseBytes();
        String sessionKey = DataObject.getSessionKey();
        NodeList children = node.getChildNodes();
        // with a session key the children are not read
        int startIndex = children.getLength();
        if (sessionKey == null) {
            // An empty node is rejected, with strings[2] as the message, but only when no session
            // key is set.
            if (startIndex == 0) throw new XmlException(strings[2]);
            // The node is recorded only on the reading path.
            ocspResponseBytes.setNode(node);
            startIndex = 0;
        }
        for (int i = startIndex; i < children.getLength(); i++) {
            String localName = children.item(i).getLocalName();
            if (sessionKey == null) {
                // Nodes without a local name, such as text between elements, are skipped.
                if (localName == null) continue;
                localName = children.item(i).getLocalName();
            }
            // strings[3] is the wrapped child's name; the first match is decoded and returned
            // right away.
            if (localName.equals(strings[3])) {
                BasicOCSPResponse response = BasicOCSPResponse
                        .decode(children.item(i));
                ocspResponseBytes.setBasicOCSPResponse(response);
                if (sessionKey == null) return ocspResponseBytes;
            }
            // With a session key the loop never runs, since it starts at the child count, so this
            // line is not reached.
            if (sessionKey != null) return ocspResponseBytes;
        }
        // Reached when no child matched, leaving basicOCSPResponse null.
        return ocspResponseBytes;
    }

    public BasicOCSPResponse getBasicOCSPResponse() {
        return basicOCSPResponse;
    }

    public void setBasicOCSPResponse(BasicOCSPResponse basicOCSPResponse) {
        this.basicOCSPResponse = basicOCSPResponse;
    }

    /**
     * Set from strings[0] at the end of the static initializer.
     */
    public static final String tagName;
    // Decodes the string table: two sources of length-prefixed chunks, each XOR-ed with a key and a 7-entry mask
    static {
        String[] decoded = new String[4];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0011';
        int pos = -1;
        int key = 8;
        boolean secondSource = false;
        // Same scheme as in OCSPResponse: length-prefixed chunks from two sources, read one after
        // the other, each char XOR-ed with the key and a mask chosen by position mod 7.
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
                    mask = 50;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 111;
                    break;
                case 4:
                    mask = 2;
                    break;
                case 5:
                    mask = 36;
                    break;
                default:
                    mask = 58;
                    break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
                n++;
            } while (n < chars.length);
            decoded[count++] = new String(chars).intern();
            // The char right after a chunk gives the next chunk's length; moving past the end of
            // the source ends that source.
            if ((pos += chunkLength) < sourceLength) {
                chunkLength = source.charAt(pos);
                continue;
            }
            if (secondSource) break;
            source = "";
            sourceLength = ""
                    .length();
            chunkLength = '.';
            pos = -1;
            key = 34;
            secondSource = true;
        }
        strings = decoded;
        tagName = OCSPResponseBytes.strings[0];
    }

    /**
     * Indexes used: 0 tagName, 1 start tag, 2 error message, 3 wrapped child name.
     */
    private static final String[] strings;
    
}
