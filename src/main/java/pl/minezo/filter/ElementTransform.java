/*
 * Searches from the context document up through parent links for an element whose namespace is
 * strings[1] and local name is strings[2]. It then makes that node the content root and filters
 * with a RootNodeFilter over it. Whether the loop compares anything depends on
 * ChildNodeTransform.code(), so the state set there steers this transform too. The string table is
 * built once in the static initializer, with two blocks under different keys.
 */
package pl.minezo.filter;

import java.io.OutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.common.xml.security.core.signature.XmlContent;
import pl.common.xml.security.core.transforms.AbstractTransform;
import pl.common.xml.security.core.transforms.TransformContext;
import pl.common.xml.security.core.transforms.TransformException;

/**
 * Walks up from the transform element to the enclosing element with the expected namespace
 * (strings[1]) and local name (strings[2]) and filters the content with it.
 */
public class ElementTransform extends AbstractTransform {
    private static final String[] strings;

    // The strings are stored encoded in two blocks; after each chunk comes the length of the next one.
    static {
        final String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int key = 53;
        // The first chunk length is 58; the second block uses key 122 and starts with length 9.
        int chunkLength = ':';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            decoded[count++] = decode(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < encoded.length()) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            encoded = "";
            key = 122;
            chunkLength = '\t';
            position = -1;
        }
        strings = decoded;
    }

    /**
     * NAME is declared after the static block so that strings is already assigned when it is read.
     */
    public static final String NAME = strings[3];

    @Override
    protected XmlContent transform(XmlContent xml, OutputStream out, TransformContext context) throws TransformException {
        // findElement throws when nothing matches, so setRoot and the filter only ever get a
        // matched node.
        final Node root = findElement(context.getDocument());
        xml.setRoot(root);
        xml.setFilter(new RootNodeFilter(root));
        return xml;
    }

    /**
     * The loop stops without a match at a document node when code is nonzero, and immediately when
     * code is 0. Otherwise it compares namespace and local name and climbs via getParentNode.
     * Every exit without a match throws strings[0].
     */
    private static Node findElement(Node node) throws TransformException {
        final int code = ChildNodeTransform.code();
        boolean found = false;
        while (node != null) {
            if (code != 0 && node.getNodeType() == Node.DOCUMENT_NODE) {
                break;
            }
            final Element element = (Element) node;
            // no search while ChildNodeTransform's state is set
            if (code == 0) {
                break;
            }
            if (element.getNamespaceURI().equals(strings[1]) &&
                    element.getLocalName().equals(strings[2])) {
                found = true;
                break;
            }
            node = node.getParentNode();
        }
        if (!found) {
            throw new TransformException(strings[0]);
        }
        return node;
    }

    /**
     * The mask has six distinct values: positions 5 and 6 both fall to the default of 68. For
     * example, key 53 at position 1 uses 53 ^ 91 = 110.
     */
    private static String decode(String chunk, int key) {
        final char[] chars = chunk.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 121;
                    break;
                case 4:
                    mask = 47;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        }
        return new String(chars).intern();
    }
}
