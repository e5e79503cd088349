/*
 * Represents an XML element with an optional URI attribute and an optional body child. parse reads
 * the attribute into a java.net.URI and gives a child named strings[0] to BodyElement.parse.
 * serialize writes the tag, the URI in ASCII form, the body's bytes and a closing element. A
 * URISyntaxException from parsing is rethrown as XmlException with the same message and cause. The
 * static initializer fills the strings table that supplies the names. TimeStampNode.isFlagSet()
 * switches both methods to an alternate path.
 */
package pl.com.galmelix.xml.dom;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class UriElement extends AbstractXmlNode {

    public final static String elementName;

    /**
     * Stays null when the attribute named strings[3] is absent. serialize then leaves the
     * attribute out.
     */
    private URI uri = null;
    /**
     * Optional in both directions: parse sets it only when it finds a matching child, and
     * serialize skips it when it is null.
     */
    private BodyElement body = null;

    public BodyElement getBody() {
        return body;
    }

    public void setBody(BodyElement body) {
        this.body = body;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * The tag is opened in two steps: writeIndentedText writes the name, then writeEndTag closes
     * the opening tag once any attribute has been added. With the flag set, both the attribute and
     * writeEndTag are skipped, and output goes straight to the body and the closing element
     * strings[2].
     */
    public byte[] serialize(String elementPrefix, String namespacePrefix, String newLine) {
        XmlWriter xmlWriter = new XmlWriter(namespacePrefix, newLine);
        final boolean b = TimeStampNode.isFlagSet();
        xmlWriter.writeIndentedText(elementPrefix + (strings[4]));
        if (!b) {
            if (this.uri != null) {
                // toASCIIString escapes non-ASCII characters, so the attribute value is pure ASCII
                // even for an international URI.
                xmlWriter.writeAttribute(strings[1], this.uri.toASCIIString());
            }
            xmlWriter.writeEndTag(initialized);
            if (b) {
                return xmlWriter.toByteArray();
            }
        }
        if (this.body != null) {
            xmlWriter.writeRawBytes(body.serialize(elementPrefix, namespacePrefix + "", newLine));
        }
        xmlWriter.writeElement(elementPrefix + (strings[2]));
        return xmlWriter.toByteArray();
    }


    /**
     * The same index is given to BodyElement.parse. Only URISyntaxException is caught here; other
     * failures propagate unchanged.
     */
    public static UriElement parse(Node node, int idx) throws XmlException {
        try {
            final boolean b = TimeStampNode.isFlagSet();
            UriElement uriElement = new UriElement();
            uriElement.setNode(node);
            uriElement.setIndex(idx);
            NamedNodeMap attributes = node.getAttributes();
            // Looked up even when the flag is set, because that path reads children from this
            // attribute node instead of the element.
            Node namedItem = attributes.getNamedItem(strings[3]);
            if (!b) {
                if (namedItem != null) {
                    // The existence check uses strings[3], but the value comes from the attribute
                    // named strings[1]. Both must be present, or getNamedItem returns null before
                    // the URI is built.
                    uriElement.setUri(new URI(attributes.getNamedItem(strings[1]).getNodeValue()));
                }
            } else {
                // with the flag set, the children are read from the attribute node
                node = namedItem;
            }
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                // On the normal path, nodes without a local name are skipped. Every child named
                // strings[0] is parsed, and the last one wins.
                if (childNodes.item(i).getLocalName() == null && !b) {
                    continue;
                }
                if (childNodes.item(i).getLocalName().equals(strings[0])) {
                    uriElement.setBody(BodyElement.parse(childNodes.item(i), idx));
                }
                // With the flag set, only the first child of the attribute node is checked.
                if (b) {
                    break;
                }
            }
            return uriElement;
        } catch (URISyntaxException ex) {
            throw new XmlException(ex.getMessage(), ex);
        }
    }


    private static final String[] strings;

    // decodes the string table
    static {
        // Rebuilds five names. Each character of a chunk is XORed with key combined with a
        // constant selected by its index modulo 7, and the result is interned. The character after
        // a chunk sets the next chunk's length. A second pass with its own data and key follows
        // the first, and lastPart ends the loop after it.
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 10;
        int pos = -1;
        int key = 10;
        boolean lastPart = false;
        for (; ; ) {
            pos++;
            if (data.isEmpty()) {
                break;
            }
            char[] cs = data.substring(pos, pos + chunkLength).toCharArray();
            int l = 0;
            do {
                switch (l % 7) {
                    case 0:
                        cs[l] ^= key ^ 0x0010;
                        break;
                    case 1:
                        cs[l] ^= key ^ 0x0004;
                        break;
                    case 2:
                        cs[l] ^= key ^ 0x0055;
                        break;
                    case 3:
                        cs[l] ^= key ^ 0x004B;
                        break;
                    case 4:
                        cs[l] ^= key ^ 0x0023;
                        break;
                    case 5:
                        cs[l] ^= key ^ 0x0002;
                        break;
                    default:
                        cs[l] ^= key ^ 0x0025;
                        break;
                }
                l++;
            } while (l < cs.length);
            decoded[count++] = new String(cs).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 3;
            pos = -1;
            key = 116;
            lastPart = true;
        }
        strings = decoded;
        // Uses the same entry that serialize writes as the closing element.
        elementName = strings[2];
    }
}
