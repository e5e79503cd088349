/*
 * Models a CRL as an XML node holding an issuer, a serial number, a this-update value and a list
 * of single extensions, and converts it both ways. encodeXML writes a start tag, then the bytes
 * each present child encodes for itself, in the order issuer, serial number, this-update,
 * extensions, and finishes with writeElement(names[5]). decode walks the DOM children of a node
 * and hands each element, by local name, to the matching child class's decode. Element names and
 * the error message come from the names table, which the static initializer fills once. Both
 * methods read DataObject.getSessionKey() and take a different path when it is non-null.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Implementacja klasy CRL (lista CRL)
 */
public class CRL extends AbstractXmlNode {
    /**
     * Assigned names[5] at the end of the static block, the same entry encodeXML passes to
     * writeElement to finish the element.
     */
    public final static String elementName;
    
    private CRLSerialNumber serialNumber;
    private CRLThisUpdate thisUpdate;
    private Issuer issuer;
    /**
     * Starts as an empty list so addCrlSingleExtension works right after construction;
     * setCrlSingleExtensions can replace it with null, and encodeXML checks for that.
     */
    private List<CRLSingleExtension> singleExtensions = new ArrayList<CRLSingleExtension>();    
    /**
     * Index use in this class: 0 this-update, 1 start tag, 2 error message, 3 extension, 4 serial
     * number, 5 finishing element, 6 issuer.
     */
    private static final String[] names;
    
    static {
        // odszyfrowanie tablicy napisów (dwie części, każda z własnym kluczem)
        String[] temp = new String[0x7];
        // index is the next free slot in temp; i is the length of the current source; next is the
        // length of the coming chunk; end sits one before the chunk start, hence -1; key is
        // combined with the per-position mask.
        int index = 0;
        String array = "";
        int i = array.length();
        int next = 13;
        int end = -1;
        int key = 17;
        boolean lastPart = false;

        while (true) {
            if (array.isEmpty()) {
                break;
            }
            String name = array.substring(++end, end + next);

            char[] chars = name.toCharArray();

            int x = 0;
            do {
                int mask;
                // The mask depends only on the position within the chunk, cycling through seven
                // values, and each char is XORed with key ^ mask, so the same position in any
                // chunk of one part uses the same value.
                switch (x % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 22;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 80;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[x] = (char) (chars[x] ^ (key ^ mask));
                ++x;
            } while (x < chars.length);
            // Interning makes equal names share one String instance.
            name = new String(chars).intern();

            temp[index++] = name;
            if ((end += next) < i) {
                next = array.charAt(end);
                continue;
            }
            // The first source is followed by a second one with key 56 and a first chunk length of
            // 3; after that second source is used up the loop ends.
            if (lastPart) {
                break;
            }
            array = "";
            i = array.length();
            next = 3;
            end = -1;
            key = 56;
            lastPart = true;
        }
        names = temp;
        elementName = names[5];
    }

    /**
     * Pobiera i ustawia wystawcę listy CRL
     */
    public Issuer getIssuer() {
        return issuer;
    }

    public void setIssuer(Issuer issuer) {
        this.issuer = issuer;
    }

    public CRLSerialNumber getCrlSerialNumber() {
        return serialNumber;
    }
    
    public CRLThisUpdate getCrlThisUpdate() {
        return thisUpdate;
    }
    
    public void setCrlSerialNumber(CRLSerialNumber crlSerialNumber) {
        this.serialNumber = crlSerialNumber;
    }
    
    public void setCrlThisUpdate(CRLThisUpdate crlThisUpdate) {
        this.thisUpdate = crlThisUpdate;
    }
    
    public void addCrlSingleExtension(CRLSingleExtension crlSingleExtension){
        this.singleExtensions.add(crlSingleExtension);
    }
    public List<CRLSingleExtension> getCrlSingleExtensions(){
        return singleExtensions;
    }

    public void setCrlSingleExtensions(List<CRLSingleExtension> singleExtensions){
        this.singleExtensions = singleExtensions;
    }
    /**
     * Przetwarza CRL do kształtu elementu XML
     * @param prefix
     * @param charsetName
     * @return xmlData 
     */
    
    public byte[] encodeXML(String prefix, String charsetName) {
        // Each child encodes into its own writer, and its bytes are spliced in here with
        // writeRawBytes, so prefix is passed down unchanged.
        XmlWriter writer = new XmlWriter(prefix, charsetName);
        // Read once, so every branch below sees the same value.
        final String sessionKey = DataObject.getSessionKey();

        writer.writeStartTag(names[1], initialized);

        // Children that are null are skipped, not written as empty elements.
        if (sessionKey == null) {
            if (issuer != null) {
                writer.writeRawBytes(issuer.encodeXML(prefix + "", charsetName));
            }
        }
        if (sessionKey == null) {
            if (serialNumber != null) {
                writer.writeRawBytes(serialNumber.encodeXML(prefix + "", charsetName));
            }
        }
        if (sessionKey == null) {
            if (thisUpdate != null) {
                writer.writeRawBytes(thisUpdate.encodeXML(prefix + "", charsetName));
            }
        }
        // A null or empty extension list finishes the element at once, so the loop below only runs
        // over a list with at least one entry when the session key is null.
        List<CRLSingleExtension> loopObject = singleExtensions;
        if (sessionKey == null) {
            if (loopObject == null) {
                writer.writeElement(names[5]);
                return writer.toByteArray();
            }
            loopObject = singleExtensions;
        }
        if (sessionKey == null) {
            if (loopObject.isEmpty()) {
                writer.writeElement(names[5]);
                return writer.toByteArray();
            }
            loopObject = singleExtensions;
        }

        // With a session key the method returns right after the first extension, with no finishing
        // element; without one, every extension is written and then the element is finished.
        for (CRLSingleExtension crlSingleExtension : loopObject) {
            writer.writeRawBytes(crlSingleExtension.encodeXML(prefix, charsetName));

            if (sessionKey != null) {
                return writer.toByteArray();
            }
        }
        writer.writeElement(names[5]);
        return writer.toByteArray();
    }

    /**
     * Matching is by local name and not by position, so children can come in any order; a repeated
     * serial number, this-update or issuer replaces the earlier one, while extensions accumulate.
     */
    public static CRL decode(Node node) throws XmlException {
        CRL xmlObject = new CRL();
        String sessionKey = DataObject.getSessionKey();
        String name = null;
        NodeList list = null;
        xmlObject.setNode(node);
        list = node.getChildNodes();

        int i = 0;
        while (true) {

            if (!(i < list.getLength())) {
                break;
            }

            // With a session key the loop ends before any child is read.
            if (sessionKey != null) {
                break;
            }

            name = list.item(i).getLocalName();

            // Non-element children such as text or comments have a null local name and are
            // skipped.
            if (name != null) {
                name = list.item(i).getLocalName();
                if (name.equals(names[4])) {
                    xmlObject.setCrlSerialNumber(CRLSerialNumber.decode(list.item(i)));
                    ++i;
                    continue;
                }

                name = list.item(i).getLocalName();
                if (name.equals(names[0])) {
                    xmlObject.setCrlThisUpdate(CRLThisUpdate.decode(list.item(i)));
                    ++i;
                    continue;
                }

                name = list.item(i).getLocalName();
                if (name.equals(names[6])) {
                    xmlObject.setIssuer(Issuer.decode(list.item(i)));
                    ++i;
                    continue;
                }

                name = list.item(i).getLocalName();
                if (name.equals(names[3])) {
                    xmlObject.addCrlSingleExtension(CRLSingleExtension.decode(list.item(i)));
                }
            }

            ++i;
        }

        // Thrown only when the node has no children at all, whether or not any child matched; a
        // node with only whitespace text passes.
        if (list.getLength() == 0) {
            throw new XmlException(names[2]);

        }

        return xmlObject;
    }
}
