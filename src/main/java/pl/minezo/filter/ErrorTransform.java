/*
 * Rejects whatever content reaches it: transform always throws a TransformException with message
 * strings[2] and the single argument strings[1]. NAME is strings[0]. The table comes from one
 * encoded block decoded with the fixed key 107 in the static initializer.
 */
package pl.minezo.filter;

import java.io.OutputStream;

import pl.common.xml.security.core.signature.XmlContent;
import pl.common.xml.security.core.transforms.AbstractTransform;
import pl.common.xml.security.core.transforms.TransformContext;
import pl.common.xml.security.core.transforms.TransformException;

/**
 * Always rejects the content with a {@link TransformException}.
 */
public class ErrorTransform extends AbstractTransform {
    private static final String[] strings;

    // The strings are stored encoded; after each chunk comes the length of the next one.
    static {
        final String[] decoded = new String[3];
        int count = 0;
        final String encoded = "";
        // The first chunk length is 42; each later length is the char that follows a chunk.
        int chunkLength = '*';
        int position = -1;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            decoded[count++] = decode(encoded.substring(position, position + chunkLength), 107);
            position += chunkLength;
            // There is only one block, so the loop ends as soon as the position passes the end of
            // the encoded text.
            if (position >= encoded.length()) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        strings = decoded;
    }

    /**
     * NAME follows the static block, so the table is filled before it is read.
     */
    public static final String NAME = strings[0];

    @Override
    protected XmlContent transform(XmlContent xml, OutputStream out, TransformContext context) throws TransformException {
        // The content, stream and context are all ignored; the caller only ever sees this
        // exception.
        throw new TransformException(strings[2], new Object[] { strings[1] });
    }

    /**
     * Each char is XORed with 107 ^ mask, with seven masks cycling by position. For example,
     * position 0 uses 107 ^ 46 = 69. The result is interned.
     */
    private static String decode(String chunk, int key) {
        final char[] chars = chunk.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 118;
                    break;
                case 3:
                    mask = 36;
                    break;
                case 4:
                    mask = 51;
                    break;
                case 5:
                    mask = 121;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        }
        return new String(chars).intern();
    }
}
