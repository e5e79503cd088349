package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class EArchiwumSignedData extends DataObject {
    public static final String nodeName;
    private static final String[] strings;

    public byte[] encodeXML(String prefix, String initial) {
        return encodeXML(strings[2], prefix, initial);
    }

    // Decodes the class's string table from its two encoded parts.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int seed = 84;
        boolean secondPart = false;

        while (true) {
            ++position;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;

            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                ++index;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }

            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\n';
            position = -1;
            seed = 127;
        }

        strings = decoded;
        nodeName = strings[3];
    }

    public static EArchiwumSignedData decode(Node node) throws XmlException {
        String sessionKey = DataObject.getSessionKey();
        EArchiwumSignedData data = new EArchiwumSignedData();
        data.setNode(node);
        NodeList childNodes = node.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); ++i) {
            if (sessionKey != null) {
                break;
            }

            String localName = childNodes.item(i).getLocalName();
            if (localName == null) {
                continue;
            }

            localName = childNodes.item(i).getLocalName();
            if (localName.equals(strings[0])) {
                URI uri = URI.decode(childNodes.item(i));
                data.setURI(uri);
                break;
            }
        }

        try {
            if (childNodes.getLength() == 0) {
                throw new XmlException(strings[1]);
            }

            return data;
        } catch (XmlException e) {
            throw passThrough(e);
        }
    }

    private static XmlException passThrough(XmlException exception) {
        return exception;
    }
}
