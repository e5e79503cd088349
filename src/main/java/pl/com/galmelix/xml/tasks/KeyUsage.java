/*
 * Holds a key-usage value as a signature element. decode accepts only a node whose local name
 * matches the decoded elementName, stores the node and takes its first child's text through
 * XmlTransformer.identity. encodeXML serializes the value under a different decoded name. All
 * three names come from the static initializer, which must run before decode or encodeXML.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class KeyUsage
    extends
        SignatureElement
{
    private static final String[] strings;
    public static final String elementName;

    public byte[] encodeXML(String stockId, String taskId) {
        // Serializes under strings[0], which is not the entry that decode matches against.
        return serialize(strings[0], stockId, taskId);
    }

    public KeyUsage () {
        super();
    }

    /**
     * Assigns the inherited value field directly, and the superclass constructor still runs
     * implicitly.
     */
    public KeyUsage (String value) {
        this.value = value;
    }

    public static KeyUsage decode(Node node)
        throws XmlException
    {
        String sessionKey = DataObject.getSessionKey();
        // The accepted local name is strings[2], the same entry exposed as elementName, and any
        // other name throws with strings[1].
        if (node.getLocalName().equals(strings[2])) {
            KeyUsage result = new KeyUsage();
            result.setNode(node);
            // Only the first child node is read; if a session key is set or the node has no child,
            // the value becomes the empty string.
            Node tn = (node.getChildNodes()).item(0);
            if (sessionKey == null && tn != null) {
                result.setValue(XmlTransformer.identity(tn.getNodeValue()));
            } else {
                result.setValue("");
            };
            return result;
        };
        throw new XmlException(strings[1]);
    }

    // decodes the names used above
    static {
        String[] decryptedStrings = new String[3];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // One data block holding three names; the first chunk is 8 characters long, and each later
        // length comes from the character after the previous chunk.
        int chunkLength = 8;
        int pos = -1;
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
                        n = 78;
                        break;
                    case 1:
                        n = 79;
                        break;
                    case 2:
                        n = 40;
                        break;
                    case 3:
                        n = 97;
                        break;
                    case 4:
                        n = 119;
                        break;
                    case 5:
                        n = 96;
                        break;
                    default:
                        n = 8;
                        break;
                };
                // The mask is 106^n, with n chosen by position modulo 7; for m of 0 that is 106^78
                // = 36.
                chars[m] = (char)(chars[m]^(106^n));
                m++;
            } while (m < chars.length);
            decryptedStrings[count++] = new String(chars).intern();
            pos += chunkLength;
            // Ends once the read position reaches the end of the data, so the last chunk needs no
            // length character after it.
            if (pos >= dataLength) {
                break;
            };
            chunkLength = data.charAt(pos);
        };
        strings = decryptedStrings;
        elementName = strings[2];
    }
}
