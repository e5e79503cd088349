/*
 * Wraps a single OCSPResponseData child for reading from and writing to XML. decode scans the
 * node's children and passes the first child whose local name equals strings[3] to
 * OCSPResponseData.decode, returning as soon as it finds one. encodeXML writes a start tag, then
 * the nested data's XML, then a closing element named rootName. With a session key, decode returns
 * an empty instance without reading the node. rootName is assigned from strings[1] inside the
 * static initializer, so it is set only once that block has run.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class BasicOCSPResponse extends AbstractXmlNode {

    /**
     * Must be set before encodeXML, which calls it without a null check.
     */
    private OCSPResponseData ocspResponseData;

    /**
     * Constructor
     *
     */
    public BasicOCSPResponse() {
        super();
    }

    public byte[] encodeXML(String encoding, String defaultEncoding) {
        XmlWriter content = new XmlWriter(encoding, defaultEncoding);
        // The start tag uses strings[0], while the closing element uses rootName, which holds
        // strings[1].
        content.writeStartTag(strings[0], initialized);
        content.writeBytes(ocspResponseData.encodeXML(encoding, defaultEncoding));
        content.writeElement(rootName);
        return content.toByteArray();
    }

    /**
     * Root element name
     */
    public static final String rootName;

    @SuppressWarnings("null")
    public static BasicOCSPResponse decode(Node node) throws XmlException {

        // Zwracana wartość
        BasicOCSPResponse basicOCSPResponse = new BasicOCSPResponse();

        String sessionKey = DataObject.getSessionKey();
        NodeList children = node.getChildNodes();
        // The empty instance returned here has no node set.
        if (sessionKey != null) {
            return basicOCSPResponse;
        }
        // A node with no children at all is an error. A node whose children include no matching
        // element returns an instance with its node set but no response data.
        if (children.getLength() != 0) {

            // Ustawienie korzenia
            basicOCSPResponse.setNode(node);

            // Iterowanie po wszytkich dzieciach
            for (int i = 0; i < children.getLength(); i++) {

                // Rozpoznawanie dziecka
                String rootChild = children.item(i).getLocalName();
                // Text and comment children have a null local name and are skipped.
                if (rootChild != null) {

                    // OCSPResponseData
                    if (rootChild.equals(BasicOCSPResponse.strings[3])) {
                        OCSPResponseData ocspResponseData = OCSPResponseData.decode(children.item(i));
                        basicOCSPResponse.setOcspResponseData(ocspResponseData);
                        // Only the first matching child is used; any later match is ignored.
                        return basicOCSPResponse;
                    }

                }
            }

        } else {

            // Wystąpił błąd
            throw new XmlException(BasicOCSPResponse.strings[2]);

        }

        return basicOCSPResponse;

    }

    public OCSPResponseData getOcspResponseData() {
        return ocspResponseData;
    }

    public void setOcspResponseData(OCSPResponseData ocspResponseData) {
        this.ocspResponseData = ocspResponseData;
    }

    /**
    * Decoded string constants
    */
    private static final String[] strings;
    static {
        // Four slots, for the indices strings[0] to strings[3] used above.
        String[] intern = new String[4];
        int k = 0;
        String s = "";
        int count = "".length();
        char count2 = '\u0011';
        int i = -1;
        label_0:
        while (true) {
            int q = 103;
            i++;
            if (s.isEmpty()) {
                strings = intern;
                // A static final field must be assigned exactly once on every path, so each exit
                // from the loop sets rootName.
                rootName = BasicOCSPResponse.strings[1];
                break;
            }
            String substring = s.substring(i, i + count2);
            int j = -1;
            while (true) {
                int j2 = j;
                char[] chars = substring.toCharArray();
                int charsCount = chars.length;
                int innerCount = 0;
                int key = q;
                boolean ready = charsCount > 1;
                while (true) {
                    if (ready) {
                        if (charsCount <= innerCount) {
                            String value = new String(chars).intern();
                            switch (j2) {
                                case 0:
                                    intern[k++] = value;
                                    if ((i += count2) < count) {
                                        count2 = s.charAt(i);
                                        break;
                                    }
                                    strings = intern;
                                    // The second exit path also assigns rootName, which keeps the
                                    // final field definitely assigned.
                                    rootName = BasicOCSPResponse.strings[1];
                                    break label_0;
                                default:
                                    intern[k++] = value;
                                    if ((i += count2) < count) {
                                        count2 = s.charAt(i);
                                        continue label_0;
                                    }
                                    s = "";
                                    count = "".length();
                                    count2 = '.';
                                    i = -1;
                                    break;
                            }
                            q = 109;
                            i++;
                            substring = s.substring(i, i + count2);
                            j = 0;
                            break;
                        }
                        ready = false;
                        continue;
                    }
                    int xorKey = key;
                    int target = innerCount;
                    while (true) {
                        int mask;
                        // Each character is XORed with the key combined with a mask chosen by its
                        // position modulo 7.
                        switch (innerCount % 7) {
                            case 0:
                                mask = 113;
                                break;
                            case 1:
                                mask = 40;
                                break;
                            case 2:
                                mask = 16;
                                break;
                            case 3:
                                mask = 4;
                                break;
                            case 4:
                                mask = 84;
                                break;
                            case 5:
                                mask = 79;
                                break;
                            default:
                                mask = 101;
                                break;
                        }
                        chars[target] = (char) (chars[target] ^ (xorKey ^ mask));
                        innerCount++;
                        if (key != 0) {
                            ready = true;
                            break;
                        }
                        xorKey = key;
                        target = key;
                    }
                }
            }
        }
    }

}
