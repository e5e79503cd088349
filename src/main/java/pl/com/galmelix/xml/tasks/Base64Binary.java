/*
 * Holds the binary content of an XML element and converts it between raw bytes and Base64 text.
 * decode checks a DOM node's local name, reads its optional URI and fragment attributes, and
 * Base64-decodes the first child's text into bytes. encodeXML writes the element back out with
 * those attributes and Base64 content. Each path first reads DataObject.getSessionKey(): when a
 * key is present, attributes and byte conversion are skipped and the inherited string value is
 * used instead. Element and attribute names are read from the static strings array set up in the
 * class initializer.
 */
package pl.com.galmelix.xml.tasks;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Base64Binary extends AbstractBase64Binary {

    /**
     * Raw payload; when it is null, getBinValue falls back to decoding the inherited string value.
     */
    private byte[] binValue = null;

    /**
     * Written back as the strings[5] attribute by encodeXML, and only when there is no session
     * key.
     */
    private String fragment = null;

    /**
     * encodeXML writes only the last path segment (the file name) of this URI, not the whole URI.
     */
    private URI uri = null;

    /**
     * Constructor
     *
     */
    public Base64Binary() {
        super();
    }

    /**
     * The array reference is stored as given, so later changes by the caller show through.
     */
    public Base64Binary(byte[] value) {
        super();
        binValue = value;
    }

    @Override
    public byte[] encodeXML(String encoding, String defaultEncoding) {
        // Read once here; the two branches below pick the output mode from it.
        String sessionKey = DataObject.getSessionKey();
        XmlWriter content = null;
        try {
            content = new XmlWriter(encoding, defaultEncoding);
            content.writeIndentedText(strings[4]);
            if (sessionKey == null) {
                if (fragment != null) {
                    content.writeAttribute(strings[5], fragment);
                }
                if (uri != null) {
                    content.writeAttribute(strings[3],
                            new File(uri.getPath()).getName());
                }
                // The start tag is closed here only on the no-session path, after both optional
                // attributes have been written.
                content.writeEndTag(valid);
            }
            // Bytes win over the string value, but only without a session key; otherwise the
            // inherited value is written unescaped as bytes in defaultEncoding.
            if (sessionKey == null && binValue != null) {
                PublicProvider provider = new PublicProvider();
                content.writeEscaped(provider.binToB64(binValue));
            } else if (this.value != null) {
                content.writeRawBytes(this.value.getBytes(defaultEncoding));
            }
            content.writeElement(strings[0]);
            return content.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Always re-encodes binValue and ignores the inherited string value; if the conversion throws,
     * the result is an empty string.
     */
    @Override
    public String getValue() {
        String value = null;
        try {
            PublicProvider e = new PublicProvider();
            value = e.binToB64(Base64Binary.this.binValue);
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    /**
     * Returns the stored bytes, or, when they are null and there is no session key, decodes the
     * inherited Base64 string. The decoded result is not cached, so each call decodes again, and a
     * decoding failure returns null.
     */
    public byte[] getBinValue() {
        String sessionKey = DataObject.getSessionKey();
        byte[] b = this.binValue;
        if (b == null && sessionKey == null) {
            String v = super.getValue();
            if (!StringUtil.isEmpty(v)) {
                try {
                    PublicProvider provider = new PublicProvider();
                    b = provider.b64ToBin(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    /**
     * This byte[] overload sets only binValue; decode also calls the inherited String overload to
     * clear the value.
     */
    public void setValue(byte[] binValue) {
        this.binValue = binValue;
    }

    /**
     * The node's local name must equal strings[0], otherwise an XmlException is thrown. Every
     * exception raised inside, including a rewrapped URISyntaxException or a NullPointerException
     * from a node whose getLocalName() is null, reaches the caller as an XmlException carrying
     * only the message.
     */
    public static Base64Binary decode(Node node) throws XmlException {

        String sessionKey = DataObject.getSessionKey();

        // Zwracana wartość
        Base64Binary base64Binary;

        try {

            if (node.getLocalName().equals(strings[0])) {

                // Tworzenie wartości zwracanej
                base64Binary = new Base64Binary();
                base64Binary.setNode(node);

                // Atrybuty
                NamedNodeMap attributes = node.getAttributes();

                // URI
                Node uri = attributes.getNamedItem(strings[2]);
                try {
                    // The URI is parsed only when the attribute exists or a session key is set; an
                    // empty attribute value leaves uri null.
                    if (uri != null || sessionKey != null) {
                        String uriValue = attributes.getNamedItem(strings[2]).getNodeValue();
                        if (!StringUtil.isEmpty(uriValue)) {
                            base64Binary.setURI(new URI(uriValue));
                        }
                    }
                } catch (URISyntaxException e) {

                    // Wystąpił błąd
                    throw new XmlException(e.getMessage(), e);

                }

                // Identyfikator
                Node fragment = attributes.getNamedItem(strings[1]);
                Node parent = node;
                // With a session key, the text is read from the fragment attribute node instead of
                // from the element itself.
                if (sessionKey != null) {
                    parent = fragment;
                } else if (fragment != null) {
                    String fragmentValue = attributes.getNamedItem(strings[1])
                                            .getNodeValue();
                    base64Binary.setFragment(fragmentValue);
                }

                // Wartość
                Node value = parent.getChildNodes().item(0);
                // Only without a session key is the first child's text Base64-decoded into bytes;
                // otherwise the string value is set to empty and binValue stays null.
                if (value != null && sessionKey == null) {
                    String stringValue = value.getNodeValue();
                    PublicProvider pp = new PublicProvider();
                    base64Binary.setValue(pp.b64ToBin(stringValue));
                } else {
                    base64Binary.setValue("");
                }

            } else {

                // Wystąpił błąd
                throw new XmlException(strings[6]);

            }

        } catch (Exception e) {

            // Wystąpił błąd
            throw new XmlException(e.getMessage());

        }

        // Zwracanie wartości
        return base64Binary;

    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public URI getURI() {
        return uri;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    /**
    * Decoded string constants
    */
    private static final String[] strings;
    static {
        // Seven slots, matching the indices strings[0] to strings[6] used above.
        String[] intern = new String[7];
        int k = 0;
        String s = "";
        int count = "".length();
        char count2 = '\f';
        int i = -1;
        label_0:
        while (true) {
            int q = 117;
            i++;
            if (s.isEmpty()) {
                strings = intern;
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
                                    break label_0;
                                default:
                                    intern[k++] = value;
                                    if ((i += count2) < count) {
                                        count2 = s.charAt(i);
                                        continue label_0;
                                    }
                                    s = "";
                                    count = "".length();
                                    count2 = '\b';
                                    i = -1;
                                    break;
                            }
                            // Segments after the first are processed with a different starting
                            // key.
                            q = 41;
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
                                mask = 96;
                                break;
                            case 1:
                                mask = 11;
                                break;
                            case 2:
                                mask = 10;
                                break;
                            case 3:
                                mask = 33;
                                break;
                            case 4:
                                mask = 23;
                                break;
                            case 5:
                                mask = 85;
                                break;
                            default:
                                mask = 21;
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
