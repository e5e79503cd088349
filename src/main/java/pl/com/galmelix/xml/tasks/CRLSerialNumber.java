/*
 * Wraps a CRL serial number as a text-valued signature element, keeping the text in the inherited
 * value field. encodeXML hands the element name strings[1] and the writer settings to the
 * inherited serialize. decode accepts only an element whose local name is strings[0], takes its
 * first child's node value as the value, and otherwise throws with strings[2]. The static block
 * fills strings from a single source, using the same chunk scheme as the other element classes but
 * with the fixed key 0x52.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Implementacja klasy CRLSerialNumber
 */
public class CRLSerialNumber extends SignatureElement {
/**
 * Same entry encodeXML uses as the element name.
 */
public final static String nodeName;
 private static final String []strings;

        static {
            // odszyfrowanie tablicy napisów
            String[] temp = new String[0x03];
            // off is the next free slot, i the source length, cyclic the next chunk length
            // starting at 15, and off2 one before the chunk start.
            int off = 0;
            String name = "";
            int i = name.length();
            int cyclic = 0xf;
            int off2 = -1;
            while (true) {
                if (name.isEmpty()) {
                    break;
                }
                String string = name.substring(++off2, off2 + cyclic);
                char[] chars = string.toCharArray();
                int k = 0;
                do {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 86;
                            break;
                        case 1:
                            mask = 99;
                            break;
                        case 2:
                            mask = 3;
                            break;
                        case 3:
                            mask = 66;
                            break;
                        case 4:
                            mask = 27;
                            break;
                        case 5:
                            mask = 6;
                            break;
                        default:
                            mask = 90;
                            break;
                    }
                    // The key is the constant 0x52 here, combined with a seven-value mask that
                    // cycles by position in the chunk.
                    chars[k] = (char) (chars[k] ^ (0x52 ^ mask));
                    ++k;
                } while (k < chars.length);
                string = new String(chars).intern();
                temp[off++] = string;
                // There is only one source, so the loop ends as soon as the offset reaches its
                // end; otherwise the character at off2 gives the next chunk length.
                if ((off2 += cyclic) >= i) {
                    break;
                }
                cyclic = name.charAt(off2);
            }
            strings = temp;
            nodeName = strings[0x01];
    }
    
    /**
     * Tworzy nową instancję klasy CRLSerialNumber
     */
    public CRLSerialNumber() {
    }
    
   
    /**
     * Tworzy nową instancję klasy CRLSerialNumber
     * @param value
     */
    
    public CRLSerialNumber(String value) {
        this.value = value;
        
    }
    
    /**
     * Przetwarza CRLSerialNumber do kształtu elementu XML
     * @param prefix
     * @param charsetName
     */
    
    public byte[] encodeXML(String prefix, String charsetName) {
        return serialize(strings[1], prefix, charsetName);
    }

    /**
     * Tworzy obiekt CRLSerialNumber na podstawie elementu XML
     * @param elementNode
     * @throws XmlException 
     */
    public static CRLSerialNumber decode(Node elementNode) throws XmlException {
        final String sessionKey = DataObject.getSessionKey();
        Node node = null;

        CRLSerialNumber xmlObject;
        String name;
        
       name = elementNode.getLocalName();
        // Any other element name is rejected with the message in strings[2].
        if (name.equals(strings[0])) {
            xmlObject = new CRLSerialNumber();

            xmlObject.setNode(elementNode);
            
            NodeList list = elementNode.getChildNodes();
            
            // Only the first child is read; for an element whose text is the single text node
            // "12", the value becomes "12".
            node = list.item(0);
            
             // With a session key, or when the element has no children, the value is set to ""
             // rather than left null.
             if (sessionKey == null) {
                if (node != null) {
                    xmlObject.setValue(XmlTransformer.identity(node.getNodeValue()));
                    return xmlObject;
                }
            }
             xmlObject.setValue("");
        }else{
            throw new XmlException(strings[2]);
        }

        return xmlObject;
    }
}
