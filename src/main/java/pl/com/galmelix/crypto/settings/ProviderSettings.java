/*
 * Holds an optional provider entry and a value string, writes them as an XML settings element and
 * reads them back from a DOM node, and copies the value into LibraryProperties. The tag names that
 * serialize and parse match on are built once, in the static initializer, before any method of the
 * class runs. Parsing fills the fields through the public setters, so a parsed object behaves like
 * one built by hand.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.properties.LibraryProperties;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Class for reading and writing cryptographic provider settings.
 */
public class ProviderSettings {

    /**
     * Settings element name.
     */
    public static final String rootName;

    /**
     * Element name for the value; serialize writes it and parse matches child elements against it.
     */
    private static String valueTag;
    /**
     * Optional; while null, serialize leaves the entry out of the output.
     */
    private ProviderEntry cipher = null;
    private String value;

    /**
     * Decoded string constants.
     */
    private static final String[] strings;

    static {
        // Decodes the string constants used by this class.
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\t';
        int position = -1;
        int key = 116;
        boolean secondPart = false;
        // Position is incremented before each read, which is why every reset sets it to -1 rather
        // than 0.
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            // Takes the next partLength characters as one constant; the character right after them
            // holds the length of the following part.
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats every seven characters and is combined with the current pass's
                // key, so the same input character yields different output at different offsets.
                switch (index % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 91;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets the tag names be compared with the same String instances the rest of
            // the program uses.
            decoded[count++] = new String(chars).intern();
            position += partLength;
            // More parts remain in this pass, so the loop reads the next length and continues
            // without resetting state.
            if (position < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Starts the second pass with fresh state and its own key; the secondPart flag makes
            // the loop stop after this pass instead of repeating it.
            encoded = "";
            encodedLength = "".length();
            partLength = '\t';
            position = -1;
            key = 16;
            secondPart = true;
        }
        strings = decoded;
        rootName = strings[2];
        valueTag = strings[3];
    }

    public ProviderEntry getCipher() {
        return cipher;
    }

    public void setCipher(ProviderEntry cipher) {
        this.cipher = cipher;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Serialize ProviderSettings to XML.
     * @param encoding XML encoding
     * @return bytes of XML settings
     * @throws Exception serialization error
     */
    public byte[] serialize(String encoding) throws Exception {
        XmlWriter xmlWriter = new XmlWriter("", encoding);

        xmlWriter.writeStartTag(strings[0], true);

        xmlWriter.writeIndentedText(rootName);
        xmlWriter.writeEndTag(true);
        // The entry serializes itself with the same encoding, and its bytes are inserted unescaped
        // between the surrounding tags.
        if (cipher != null) {
            xmlWriter.writeRawBytes(cipher.serialize(encoding));
        }
        xmlWriter.writeStartTag(valueTag, false);
        xmlWriter.writeEscaped(this.value);
        xmlWriter.writeElement(valueTag);
        xmlWriter.writeElement(rootName);

        return xmlWriter.toByteArray();
    }

    /**
     * Parse ProviderSettings from XML.
     * @param node XML node
     * @return ProviderSettings
     */
    public static ProviderSettings parse(Node node) throws XmlException {
        ProviderSettings settings = new ProviderSettings();

        node.getAttributes();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            String localName = childNodes.item(i).getLocalName();
            // DOM returns a null local name for text, comment and other non-element children, so
            // skipping them keeps the equals calls below from failing.
            if (localName == null) {
                continue;
            }
            localName = childNodes.item(i).getLocalName();
            if (localName.equals(valueTag)) {
                // Only the first child node is read, so text split across several nodes yields
                // just its first piece.
                Node pathValNode = childNodes.item(i)
                        .getChildNodes().item(0);
                settings.setValue(SignatureElement.getNodeText(pathValNode));
            } else if (childNodes.item(i).getLocalName().equals(strings[1])) {
                settings.setCipher(ProviderEntry.parse(childNodes.item(i)));
            }
        }
        return settings;
    }

    /**
     * Convert ProviderSettings to SDK properties.
     * @return SDK properties
     */
    public LibraryProperties toProperties() {
        // Only the value is carried over; the provider entry has no counterpart in the properties.
        LibraryProperties settings = new LibraryProperties();

        settings.setValue(this.value);

        return settings;
    }
}
