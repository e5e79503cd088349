/*
 * Models a data element whose content is either a URI reference or inline Base64Binary content,
 * and gives subclasses a shared way to write it out and to turn it into transport input.
 * Subclasses call the three-argument encodeXML with their own tag name. The session key is a
 * class-wide static read by both the encoding path here and the subclasses' decode methods, so one
 * setting changes how every instance is handled.
 */
package pl.com.galmelix.xml.tasks;

import java.net.URISyntaxException;

import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

abstract public class DataObject extends AbstractXmlNode {

    protected URI uri = null;

    protected Base64Binary base64Binary = null;

    static {
        if (getSessionKey() != null)
            setSessionKey(
                    "qnGmeb");

    }

    public Base64Binary getBase64Binary() {
        return base64Binary;
    }

    public void setBase64Binary(Base64Binary base64Binary) {
        this.base64Binary = base64Binary;
    }

    public URI getURI() {
        return uri;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    /**
     * The output is the start tag, then the serialized bytes of at most one child, then the
     * closing element. When a session key is set, the URI branch is skipped, so only a
     * Base64Binary (if present) is written. With neither child set, the element is written empty.
     */
    public byte[] encodeXML(String tagName, String encoding, String prefix) {
        String sessionKey = DataObject.getSessionKey();

        XmlWriter writer = new XmlWriter(encoding, prefix);
        writer.writeStartTag(tagName, this.initialized);

        // the URI takes precedence; the binary content is written only without one
        if (sessionKey == null && this.uri != null) {
            writer.writeRawBytes(this.uri.encodeXML(encoding, prefix));
        } else if (this.base64Binary != null) {
            writer.writeRawBytes(this.base64Binary.encodeXML(encoding, prefix));
        }

        writer.writeElement(tagName);

        return writer.toByteArray();
    }

    /**
     * Expects either a URI or a Base64Binary to be set, and checks the URI first. With neither
     * set, getBase64Binary() returns null and the call on it throws a NullPointerException.
     */
    public InputData toInputData() throws ProviderException, URISyntaxException {
        if (this.getURI() != null) {
            return new InputData(this.getURI().toURI());
        } else {
            return new InputData(this.getBase64Binary().getBinValue());
        }
    }

    public static void setSessionKey(String sessionKey) {
        DataObject.sessionKey = sessionKey;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    private static String sessionKey;
}
