/*
 * Wraps a CipherContainer as the context-specific [0] alternative of an ASN.1 CHOICE and encodes
 * it through that CHOICE. A static label string, shared by every instance and also read by
 * TaggedValueDecoder and TwoPartValue, switches which parts toString prints. The static
 * initializer sets that label to an empty, non-null string. It also fills a five-entry table of
 * text fragments that toString places around the wrapper and the content.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.CHOICE;

public class TaggedValue implements ASN1Value {
    private CHOICE wrapper;
    private CipherContainer content;
    private static String label;
    private static final String[] LABELS;
    
    public CipherContainer getContent() {
        return this.content;
    }
    
    public TaggedValue(final CipherContainer content) {
        this.content = content;
        // Tag(0L) is context-specific tag number 0, so getTag reports [0] rather than the
        // container's own tag.
        this.wrapper = new CHOICE(new Tag(0L), content);
    }
    
    public static void setLabel(final String label2) {
        TaggedValue.label = label2;
    }
    
    public static String getLabel() {
        return TaggedValue.label;
    }
    
    @Override
    public Tag getTag() {
        return this.wrapper.getTag();
    }
    
    @Override
    public void encode(final OutputStream outputStream) throws IOException {
        this.wrapper.encode(outputStream);
    }
    
    @Override
    public void encode(final Tag tag, final OutputStream outputStream) throws IOException {
        this.encode(outputStream);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final String label = getLabel();
        // Entry 1 opens the text and entry 0 closes it; entries 2 and 3 bracket the wrapper only
        // while a label is set, and entry 4 comes before the content.
        sb.append(TaggedValue.LABELS[1]);
        if (label != null && this.wrapper != null) {
            sb.append(TaggedValue.LABELS[2]);
            sb.append(this.wrapper);
            sb.append(TaggedValue.LABELS[3]);
        }
        if (this.content != null) {
            sb.append(TaggedValue.LABELS[4]);
            sb.append(this.content);
        }
        sb.append(TaggedValue.LABELS[0]);
        return sb.toString();
    }
    
    static {
        final String[] array = new String[5];
        int count = 0;
        setLabel("");
        // two XOR-encoded tables of length-prefixed segments, each decoded with its own key
        String packed = "";
        int key = 96;
        int segmentLength = 2;
        // Position starts at minus one because each pass increments it first; after a segment it
        // lands on the char holding the next segment's length, which the next pass skips. For
        // example, with length 2 the first segment is chars 0 and 1, the next length is read from
        // char 2 and the next segment starts at char 3.
        int position = -1;
        boolean secondTable = false;
        while (true) {
            ++position;
            if (packed.isEmpty()) {
                break;
            }
            final char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                // Each char is XORed with key, 96 for the first table and 27 for the second,
                // combined with a constant picked by index modulo 7.
                chars[index] = (char)(chars[index] ^ (key ^ ((index % 7 != 0) ? ((index % 7 != 1) ? ((index % 7 != 2) ? ((index % 7 != 3) ? ((index % 7 != 4) ? ((index % 7 != 5) ? 49 : 68) : 40) : 74) : 103) : 44) : 93)));
                ++index;
            } while (index < chars.length);
            array[count++] = new String(chars).intern();
            if ((position += segmentLength) < packed.length()) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // After the first table ends, the loop restarts once on the second table with its own
            // key and first length; secondTable stops it after that second pass.
            if (secondTable) {
                break;
            }
            packed = "";
            key = 27;
            segmentLength = 2;
            position = -1;
            secondTable = true;
        }
        LABELS = array;
    }
}
