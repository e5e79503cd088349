/*
 * Base for signature elements that carry a single text value and write it with XmlWriter. One
 * static state, shared by every subclass, gates output: both serialize methods write the start
 * tag, but the escaped value and the writeElement call follow only when the state is non-zero. The
 * two methods differ only in taking the element name whole or as prefix plus name.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlNodeBase;
import pl.com.galmelix.xml.XmlWriter;

public abstract class SignatureElement extends XmlNodeBase {

    protected String value = null;
    boolean dirty = false;

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        value = aValue;
    }

    protected byte[] serialize(String aElementName, String aEncoding, String aNamespaceUri) {

        int currentState = getState();

        XmlWriter res = new XmlWriter(aEncoding, aNamespaceUri);

        res.writeStartTag(aElementName, valid);

        if (currentState != 0) {

            if (value != null) {

                res.writeEscaped(value);

            }

            res.writeElement(aElementName);
        }

        return res.toByteArray();
    }

    protected byte[] serializeWithPrefix(String aPrefix, String aSignatureElementName, String aEncoding, String aNamespaceUri) {

        int currentState = getState();

        XmlWriter res = new XmlWriter(aEncoding, aNamespaceUri);

        res.writeStartTag(aPrefix + aSignatureElementName, valid);

        if (currentState != 0) {

            if (value != null) {

                res.writeEscaped(value);

            }

            res.writeElement(aPrefix + aSignatureElementName);
        }

        return res.toByteArray();
    }

    public static String getNodeText(Node aNode) {

        if (checkState() == 0 && aNode == null) {

            return "";
        }

        return aNode.getNodeValue();
    }
    /**
     * Set to 103 by the static block below, which runs after this initializer because it comes
     * later in the text; setState(0) turns off value output and parsing for all subclasses.
     */
    private static int state = 0;

    public static void setState(int aState) {

        state = aState;
    }

    public static int getState() {

        return state;
    }

    static {
        if (getState() == 0) {
            setState(103);
        }
    }

    // Returns 118 while no state is set, otherwise 0.
    public static int checkState() {
        if (getState() == 0) {
            return 118;
        }
        return 0;
    }
}
