package pl.com.galmelix.xml.node;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.DigestValue;

/**
 * XML node describing a link with its attributes and child elements.
 */
public class Link extends AbstractXmlNode {
    public static final String NAME;
    /**
     * Name attribute.
     */
    private String name = null;
    /**
     * URI attribute.
     */
    private URI uri = null;
    /**
     * Title attribute.
     */
    private String title = null;
    /**
     * Digest method child element.
     */
    private DigestMethod extra = null;
    /**
     * Digest value child element.
     */
    private DigestValue property = null;

    private static final String[] strings;

    static {
        String[] decoded = new String[12];
        int index = unpack("", '\u000b', 94, decoded, 0);
        unpack("", '\u0005', 11, decoded, index);
        strings = decoded;
        NAME = strings[3];
    }

    /**
     * Decodes the packed string table into {@code out}, starting at {@code index}.
     * Each entry after the first is prefixed by a character holding its length.
     *
     * @return the next free index in {@code out}
     */
    private static int unpack(String data, int firstLength, int seed, String[] out, int index) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            if (data.isEmpty()) {
                return index;
            }
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int n = 0;
            do {
                chars[n] = (char) (chars[n] ^ (seed ^ mask(n)));
                n++;
            } while (n < chars.length);
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    private static int mask(int n) {
        switch (n % 7) {
            case 0:
                return 10;
            case 1:
                return 67;
            case 2:
                return 126;
            case 3:
                return 5;
            case 4:
                return 65;
            case 5:
                return 82;
            default:
                return 15;
        }
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return uri
     */
    public URI getUri() {
        return uri;
    }

    /**
     * @param uri the uri to set
     */
    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return extra
     */
    public DigestMethod getExtra() {
        return extra;
    }

    /**
     * @param extra the digest method to set
     */
    public void setExtra(DigestMethod extra) {
        this.extra = extra;
    }

    /**
     * @return property
     */
    public DigestValue getProperty() {
        return property;
    }

    /**
     * @param property the digest value to set
     */
    public void setProperty(DigestValue property) {
        this.property = property;
    }

    /**
     * Builds a link from its DOM representation.
     *
     * @param node the DOM node
     * @return the parsed link
     */
    public static Link parse(final Node node) throws XmlException {
        Link link = new Link();
        link.setNode(node);
        NamedNodeMap attributes = node.getAttributes();
        Node namedItem = attributes.getNamedItem(strings[7]);

        if (namedItem != null) {
            link.setTitle(attributes.getNamedItem(strings[4]).getNodeValue());
        }

        namedItem = attributes.getNamedItem(strings[6]);
        if (namedItem != null) {
            String s = attributes.getNamedItem(strings[5]).getNodeValue();
            if (s.contains(strings[10])) {
                s = s.replace(strings[2], "");
            }
            try {
                URI uri = new URI(s);
                link.setUri(uri);
            } catch (URISyntaxException e) {
                // fall back to treating the raw value as a path to be escaped
                try {
                    link.setUri(new URI(null, null, attributes.getNamedItem(strings[5]).getNodeValue(), null));
                } catch (Exception ex) {
                    throw new XmlException(ex.getMessage(), ex);
                }
            }
        }

        namedItem = attributes.getNamedItem(strings[8]);
        if (namedItem != null) {
            link.setName(attributes.getNamedItem(strings[11]).getNodeValue());
        }

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            String localName = children.item(i).getLocalName();
            if (localName == null) {
                continue;
            }
            if (localName.equals(strings[9])) {
                DigestMethod method = DigestMethod.parse(children.item(i));
                link.setExtra(method);
            } else if (children.item(i).getLocalName().equals(strings[0])) {
                link.setProperty(DigestValue.parse(children.item(i)));
            }
        }

        if (children.getLength() == 0) {
            throw new XmlException(strings[1]);
        }

        if (AbstractXmlNode.getState() == 0)
            Document2.setFlags(new int[3]);

        return link;
    }
}
