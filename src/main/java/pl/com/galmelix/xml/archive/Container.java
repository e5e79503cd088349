package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Archive container with an optional Catalog header and a Body.
 */

public class Container extends pl.com.galmelix.xml.AbstractXmlNode {
    /**
     * Tag for element
     */

    public static final String TAG;

    private static final String[] tags;

    static {
        String[] decoded = new String[5];
        int count = unpack("", '\f', 84, decoded, 0);
        unpack("", '1', 92, decoded, count);
        tags = decoded;
        TAG = tags[2];
    }

    /**
     * Decodes the length-prefixed segments of a packed string into the table
     *
     * @return number of entries filled in the table so far
     */

    private static int unpack(String packed, int length, int base, String[] table, int count) {
        int position = 0;
        while (true) {
            if (packed.isEmpty()) {
                return count;
            }
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 35;
                        break;
                    case 4:
                        key = 112;
                        break;
                    case 5:
                        key = 51;
                        break;
                    default:
                        key = 41;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (base ^ key));
            }
            table[count++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * Header defined in Catalog
     */

    private Catalog header;

    /**
     * Body of the container
     */

    private Body body;

    /**
     * Returns header defined in Catalog
     *
     * @return header defined in Catalog
     */

    public Catalog getHeader() {
        return header;
    }

    /**
     * Sets header defined in Catalog
     *
     * @param catalog header defined in Catalog
     */

    public void setHeader(Catalog catalog) {
        header = catalog;
    }

    /**
     * Returns body of the container
     *
     * @return body of the container
     */

    public Body getBody() {
        return body;
    }

    /**
     * Sets body of the container
     *
     * @param body body of the container
     */

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * Creates Container object and fills it with values parsed from node
     *
     * @param node XML node corresponding to Container
     * @return Container object filled with values parsed from node
     * @exception pl.com.galmelix.xml.XmlException Node is not supported
     */

    public static Container parse(Node node) throws Exception {
        String[] flags = FlowGuard.flags();
        if (node.getLocalName().equals(tags[4])) {
            Container container = new Container();
            container.setNode(node);
            NodeList nodelist = node.getChildNodes();
            for (int i = 0; i < nodelist.getLength(); i++) {
                String s = nodelist.item(i).getLocalName();
                if (flags == null) {
                    // without flags only the first child is read, as the body
                    if (s.equals(tags[1])) {
                        container.setBody(Body.parse(nodelist.item(i)));
                    }
                    break;
                }
                if (s == null) {
                    continue;
                }
                if (s.equals(tags[1])) {
                    Catalog catalog = Catalog.fromNode(nodelist.item(i));
                    container.setHeader(catalog);
                } else if (s.equals(tags[0])) {
                    container.setBody(Body.parse(nodelist.item(i)));
                }
            }
            return container;
        }
        throw new pl.com.galmelix.xml.XmlException(tags[3]);
    }

    /**
     * Generates XML document containing data from Container object
     *
     * @return XML document containing data from Container object
     */

    public byte[] toBytes(String s, String s1) {
        String[] flags = FlowGuard.flags();
        pl.com.galmelix.xml.XmlWriter xmlwriter = new pl.com.galmelix.xml.XmlWriter(s, s1);
        xmlwriter.writeStartTag(tags[2], initialized);
        if (flags != null && header != null) {
            xmlwriter.writeRawBytes(header.serialize(s, s1));
        }
        if (body != null) {
            xmlwriter.writeRawBytes(body.toBytes(s, s1));
        }
        xmlwriter.writeElement(tags[2]);
        return xmlwriter.toByteArray();
    }
}
