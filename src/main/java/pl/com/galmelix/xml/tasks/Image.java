/*
 * Models an image element of a task document. Decoding stores the DOM node and keeps the first URI
 * or Base64 child it finds. Encoding passes a decoded element name and the stock and task
 * identifiers to the inherited encodeXML. The names and the error message it compares against are
 * built once in the static initializer, so decode and encodeXML rely on that block having filled
 * strings. Child content is read only when DataObject reports no session key.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class Image
    extends
        DataObject
{
    private static final String[] strings;
    public static final String elementName;

    /**
     * Delegates to the three-argument DataObject.encodeXML, using the first decoded string as the
     * element name.
     */
    public byte[] encodeXML(String stockId, String taskId) {
        return encodeXML(strings[0], stockId, taskId);
    }

    public static Image decode(Node node)
        throws XmlException
    {
        // The node is stored before anything is checked, so even a result that carries neither a
        // URI nor Base64 data still refers to its source node.
        Image result = new Image();
        result.setNode(node);
        String sessionKey = DataObject.getSessionKey();
        NodeList children = node.getChildNodes();
        if (sessionKey == null) {
            for (int i = 0; i < children.getLength(); i++) {
                String localName = children.item(i).getLocalName();
                // Text and comment nodes have no local name, so they are skipped rather than
                // compared, which also avoids calling equals on null.
                if (localName == null) {
                    continue;
                };
                // only the first URI or Base64 child is taken
                if (localName.equals(strings[1])) {
                    URI uri = URI.decode((children.item(i)));
                    result.setURI(uri);
                    break;
                };
                if (localName.equals(strings[4])) {
                    Base64Binary b64b = Base64Binary.decode((children.item(i)));
                    result.setBase64Binary(b64b);
                    break;
                };
            };
        };
        // This check runs whether or not the scan ran, so an element with no children is rejected
        // even when a session key skipped the scan.
        if ((children.getLength()) == 0) {
            throw new XmlException(strings[2]);
        };
        return result;
    }

    // decodes the names used above; the second block uses another key
    static {
        // The array holds five names, and count points at the next slot to fill as chunks are
        // decoded in order.
        String[] decryptedStrings = new String[5];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 5;
        int pos = -1;
        int key = 56;
        boolean lastPart = false;
        // Each pass reads a chunk of chunkLength characters. The character right after a chunk
        // gives the next chunk's length, and pos++ at the top of the loop steps over it.
        while (true) {
            pos++;
            if (data.isEmpty()) {
                break;
            }
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int m = 0;
            do {
                int n;
                switch(m%7) {
                    case 0:
                        n = 48;
                        break;
                    case 1:
                        n = 102;
                        break;
                    case 2:
                        n = 5;
                        break;
                    case 3:
                        n = 122;
                        break;
                    case 4:
                        n = 45;
                        break;
                    case 5:
                        n = 10;
                        break;
                    default:
                        n = 106;
                        break;
                };
                // Each character is XORed with key^n, where n cycles through a seven-entry table
                // by position: with key 56 and m of 0, n is 48 and the mask is 56^48 = 8, and m of
                // 7 reuses that mask.
                chars[m] = (char)(chars[m]^(key^n));
                m++;
            } while (m < chars.length);
            decryptedStrings[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            };
            // Once the first data block runs out, a second block is loaded with key 7 and lastPart
            // set, so the loop ends when that second block is used up.
            if (lastPart) {
                break;
            };
            data = "";
            dataLength = data.length();
            chunkLength = 5;
            pos = -1;
            key = 7;
            lastPart = true;
        };
        strings = decryptedStrings;
        elementName = strings[3];
    }
}
