package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class DataExport extends SignatureElement {

    public static final String elementName;

    private static final String[] strings;

    private int type = TYPE_NONE;

    public static final int TYPE_NONE = 0;

    public static final int TYPE_PLAIN = 1;

    public static final int TYPE_ENCODED = 2;

    public int getType() {
        return type;
    }

    public byte[] encodeXML(String encoding, String prefix) {
        return serialize(strings[4], encoding, prefix);
    }

    public static DataExport decode(Node node) throws XmlException {
        String sessionKey = DataObject.getSessionKey();

        if (!node.getLocalName().equals(elementName)) {
            throw new XmlException(strings[1]);
        }

        DataExport element = new DataExport();
        element.setNode(node);

        Node value = node.getChildNodes().item(0);

        element.setValue(value != null && sessionKey == null ? XmlTransformer.identity(value.getNodeValue()) : "");

        if (sessionKey == null && element.getValue().equalsIgnoreCase(strings[3])) {
            element.type = DataExport.TYPE_PLAIN;
        } else {
            if (sessionKey == null && (element.getValue().length() == 0 || element.getValue().equalsIgnoreCase(strings[2]))) {
                element.type = DataExport.TYPE_NONE;
            } else {
                element.type = DataExport.TYPE_ENCODED;
            }
        }

        return element;
    }

    // Decodes the string table from two length-prefixed blobs, each with its own key
    static {
        String[] decoded = new String[5];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char partLength = '\n';
        int pos = -1;
        int key = 97;
        boolean secondBlob = false;
        while (true) {
            if (blob.isEmpty()) {
                break;
            }
            char[] chars = blob.substring(++pos, pos + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 97;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < blobLength) {
                partLength = blob.charAt(pos);
            } else if (!secondBlob) {
                blob = "";
                blobLength = "".length();
                partLength = '\u0004';
                pos = -1;
                key = 109;
                secondBlob = true;
            } else {
                break;
            }
        }
        strings = decoded;
        elementName = strings[0];
    }
}
