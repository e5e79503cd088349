/*
 * Holds a task's encryption settings, an EncryptingAlgorithm and a Compression child, and converts
 * them to and from XML. decode passes each recognised child node to that type's own decode and
 * stores the result through the setters. encodeXML places the children's encoded bytes between a
 * start tag and a closing element. Tag names come from the strings table that the static
 * initializer fills.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

public class EncryptingProperties extends AbstractXmlNode {

    private EncryptingAlgorithm encryptionAlgorithm = null;
    private Compression compression = null;

    public EncryptingAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public Compression getCompression() {
        return compression;
    }

    public void setEncryptionAlgorithm(EncryptingAlgorithm encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public void setCompression(Compression compression) {
        this.compression = compression;
    }

    public byte[] encodeXML(String indent, String elementName) {
        XmlWriter xmlWriter = new XmlWriter(indent, elementName);
        xmlWriter.writeStartTag(strings[1], initialized);
        
        // Both children must be set before encoding, or this throws NullPointerException; each
        // child gets the same indent and this call's elementName argument.
        xmlWriter.writeRawBytes(encryptionAlgorithm.encodeXML(indent + "", elementName));
        xmlWriter.writeRawBytes(compression.encodeXML(indent + "", elementName));

        // The class qualifier is needed because the parameter shadows the static field, so the
        // closing name is always strings[0], whatever the caller passed.
        xmlWriter.writeElement(EncryptingProperties.elementName);
        return xmlWriter.toByteArray();
    }
    public static EncryptingProperties decode(Node node) throws XmlException{
        EncryptingProperties encryptingProperties = new EncryptingProperties();
        encryptingProperties.setNode(node);
        String sessionKey=DataObject.getSessionKey();
        NodeList childList = node.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            // When a session key is set, every child is skipped; otherwise only children with no
            // local name, such as text or comment nodes, are skipped.
            if (sessionKey != null || ((childList.item(i).getLocalName() == null) && !(sessionKey != null))) {
                continue;
            }
            String ln = childList.item(i).getLocalName();
            // A repeated child of either kind overwrites the earlier one, so the last occurrence
            // wins; other elements are ignored.
            if (ln.equals(strings[2])) {
                EncryptingAlgorithm _m = EncryptingAlgorithm.decode(childList.item(i));
                encryptingProperties.setEncryptionAlgorithm(_m);
            } else if (childList.item(i).getLocalName().equals(strings[3])) {
                Compression tmp = Compression.decode(childList.item(i));
                encryptingProperties.setCompression(tmp);
            }
        }
        // Only a node with no children at all is rejected; one holding only whitespace passes and
        // comes back with both fields null.
        if(!(childList.getLength() !=0))
        {
            throw new XmlException(strings[4]);
        }
        return encryptingProperties;
    }
    public static final String elementName;
    private static final String[] strings;

    static {
        // Each table holds length-prefixed chunks, XOR-masked with a per-table key and a 7-entry mask.
        String[] decoded = new String[5];
        int count = 0;
        String[] tables = { "", "" };
        int[] firstLengths = { 20, 11 };
        int[] keys = { 46, 114 };
        int[] mask = { 127, 123, 116, 112, 99, 38, 49 };
        // Chunk lengths are char values: the first comes from firstLengths, and each later one is
        // the char right after the previous chunk; count runs across both tables, so more than
        // five chunks would overflow decoded.
        for (int table = 0; table < tables.length; table++) {
            String data = tables[table];
            int chunkLength = firstLengths[table];
            int pos = 0;
            while (true) {
                if (data.isEmpty()) {
                    break;
                }
                char[] ch = data.substring(pos, pos + chunkLength).toCharArray();
                for (int k = 0; k < ch.length; k++) {
                    // k restarts at each chunk; in table 0 the first char of a chunk is XORed with
                    // 46 ^ 127 = 81.
                    ch[k] = (char) (ch[k] ^ (keys[table] ^ mask[k % 7]));
                }
                decoded[count++] = new String(ch).intern();
                pos += chunkLength;
                if (pos >= data.length()) {
                    break;
                }
                chunkLength = data.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
        elementName = strings[0];
    }



}
