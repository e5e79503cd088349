/*
 * Holds one string value on top of SignatureElement. encodeXML serializes that value under
 * elementName through the inherited serialize method. decode builds an instance from a DOM node
 * whose local name must equal strings[0], and throws XmlException with strings[1] otherwise. The
 * static initializer fills the strings table once, with elementName taken from strings[2].
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Java bean dla elementu z czasem wygenerowania odpowiedzi OCSP.
 */
public class OCSPProducedAt extends SignatureElement {

    public OCSPProducedAt() {
    }

    public OCSPProducedAt(String producedAt) {
        this.value = producedAt;
    }

    public byte[] encodeXML(String uri, String charset) {
        return serialize(elementName, uri, charset);
    }

    public static OCSPProducedAt decode(Node node) throws XmlException {
        String sessionKey = DataObject.getSessionKey();
        // getLocalName() is called on the node directly, so a node without a local name, such as a
        // text node, throws a NullPointerException here rather than reaching the XmlException
        // below.
        if (node.getLocalName().equals(strings[0])) {
            OCSPProducedAt it = new OCSPProducedAt();
            it.setNode(node);
            // Only the first child node is read. The value comes from it only when that child
            // exists and the session key is null; otherwise the value is set to the empty string,
            // never to null.
            Node text = node.getChildNodes().item(0);
            if (sessionKey == null && text != null) {
                it.setValue(XmlTransformer.identity(text.getNodeValue()));
            } else {
                it.setValue("");
            }
            return it;
        }
        throw new XmlException(strings[1]);
    }

    public static final String elementName;

    private static final String[] strings;

    static {
        // odszyfrowanie zakodowanych napisów
        String[] decoded = new String[3];
        // Each char of a part is XORed with 7 ^ mask, where mask cycles through seven values by
        // index % 7; for example, at index 3 this is 7 ^ 102 = 97. After each part, the char at
        // pos gives the next part's length.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = 14;
        int pos = -1;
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
                        mask = 37;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 109;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 15;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (7 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            // Decoding stops once pos reaches the end of the packed text, so there is no length
            // char left to read.
            if (pos >= packedLength) {
                break;
            }
            partLength = packed.charAt(pos);
        }
        strings = decoded;
        elementName = strings[2];
    }
}
