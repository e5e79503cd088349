/*
 * Finds the first child element matching strings[5] under the document's first child, takes the
 * text of that element's first child, and installs an ExpressionFilter built from them, flagging
 * the content as marked when the text holds a marker substring. A static state integer shared
 * across the class switches behaviour: while it is 0 a missing element is an error, the first
 * child is used and markers are found by substring search. While it is nonzero the element itself
 * is used and marking becomes an index parity test. ElementTransform also reads this state through
 * code(). The string table is filled once by the static initializer before NAME reads it.
 */
package pl.minezo.filter;

import java.io.OutputStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.common.xml.security.core.transforms.AbstractTransform;
import pl.common.xml.security.core.transforms.TransformContext;
import pl.common.xml.security.core.transforms.TransformException;
import pl.common.xml.security.core.signature.XmlContent;
import pl.common.xml.security.core.utils.DomUtils;
import pl.common.xml.security.core.utils.NodeMatcher;
import pl.common.xml.security.core.utils.SettingsProvider;

/**
 * Reads the text of the transform's expression child element and filters the content with a
 * filter built from that expression.
 */
public class ChildNodeTransform extends AbstractTransform {
    /**
     * Writes the static field that every instance and ElementTransform (through code()) read.
     */
    public static void setState(int state) {
        ChildNodeTransform.state = state;
    }

    public static int getState() {
        return state;
    }

    /**
     * Gives the char value of 'b' (98) when state is 0 and 0 otherwise, so ElementTransform treats
     * a nonzero result as permission to search.
     */
    public static int code() {
        return (getState() == 0) ? 'b' : 0;
    }

    private static int state;
    private static final String[] strings;

    // The strings are stored encoded in two blocks; after each chunk comes the length of the next one.
    static {
        setState(0);
        final String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int key = 67;
        // The first chunk length is 8; each later length is the char that follows the chunk just
        // read.
        int chunkLength = '\b';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            // Every chunk in a block is decoded with that block's key.
            decoded[count++] = decode(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < encoded.length()) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block runs out, this switches to the second block with key 51 and a
            // first chunk length of 44. Position is reset to -1 because the loop increments it
            // before reading.
            lastBlock = true;
            encoded = "";
            key = 51;
            chunkLength = ',';
            position = -1;
        }
        strings = decoded;
    }

    /**
     * NAME is declared after the static block, so by textual initialization order the table is
     * already filled when it is read.
     */
    public static final String NAME = strings[7];

    @Override
    protected XmlContent transform(XmlContent xml, OutputStream out, TransformContext context) throws TransformException {
        // The state is read once so that the whole call acts on one value even if setState runs
        // meanwhile.
        final int state = getState();
        try {
            final Element transformed = DomUtils.findChildElement(context.getDocument().getFirstChild(), strings[5], 0);

            Node node = transformed;
            // With state 0 a missing element aborts the call, and the node moves on to the
            // element's first child. A nonzero state keeps the element itself.
            if (state == 0) {
                if (node == null) {
                    throw new TransformException(strings[8], new Object[] { strings[0], strings[1] });
                }
                node = transformed.getFirstChild();
            }
            final Node child = node;
            String value = DomUtils.getTextContent(child);
            xml.setMarked(containsMarker(value));
            // A missing child ends the call with a DOMException, which the catch below rewraps as
            // a TransformException.
            if (child == null) {
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, strings[6]);
            }

            // The matcher comes from the global SettingsProvider instance on every call.
            final NodeMatcher matcher = SettingsProvider.getInstance().getMatcher();
            xml.setFilter(new ExpressionFilter(transformed, child, value, matcher));
            // Completion is set only after the filter is installed, so any exception above leaves
            // it unset.
            xml.setComplete(true);
        } catch (DOMException e) {
            throw new TransformException(strings[2], e);
        }
        return xml;
    }

    /**
     * With state 0 this is true if either strings[3] or strings[4] occurs in str. With a nonzero
     * state it returns whether the first index of strings[3] is odd: not found (-1) gives true
     * because -1 & 1 is 1, while index 4 gives false.
     */
    private boolean containsMarker(String str) {
        final int state = getState();
        int index = str.indexOf(strings[3]);
        if (state != 0) {
            return (index & 0x1) != 0;
        }
        if (index != -1) {
            return true;
        }
        index = str.indexOf(strings[4]);
        return index != -1;
    }

    /**
     * XORs each char with key ^ mask, where the mask cycles with a period of 7 by position. For
     * example, with key 67 position 0 uses 67 ^ 20 = 87. The result is interned.
     */
    private static String decode(String chunk, int key) {
        final char[] chars = chunk.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 47;
                    break;
                case 4:
                    mask = 48;
                    break;
                case 5:
                    mask = 52;
                    break;
                default:
                    mask = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        }
        return new String(chars).intern();
    }
}
