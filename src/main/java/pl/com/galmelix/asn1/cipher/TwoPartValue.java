/*
 * Encodes two GeneralizedTime values as a plain SEQUENCE, first then second, and keeps both for
 * the getters. The class reports the universal SEQUENCE tag and can be encoded under an implicit
 * tag. Decoding goes through a shared TwoPartValueDecoder created in the static initializer.
 * toString reads the label kept by TaggedValue, so its output depends on state set in that other
 * class. It places the two times between fragments from a five-entry table built when the class
 * loads.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.GeneralizedTime;

public class TwoPartValue implements ASN1Value {
    public static final Tag TAG;
    private GeneralizedTime first;
    private GeneralizedTime second;
    private SEQUENCE encoder = new SEQUENCE();
    private static final TwoPartValueDecoder DECODER;
    private static final String[] LABELS;
    
    public GeneralizedTime getFirst() {
        return this.first;
    }
    
    public GeneralizedTime getSecond() {
        return this.second;
    }
    
    /**
     * Elements are added first then second whatever the order of the field assignments; the
     * element order in the sequence is what the encoding carries.
     */
    public TwoPartValue(final GeneralizedTime first, final GeneralizedTime second) {
        this.encoder = new SEQUENCE();
        this.second = second;
        this.first = first;
        this.encoder.addElement(first);
        this.encoder.addElement(second);
    }
    
    @Override
    public void encode(final OutputStream outputStream) throws IOException {
        this.encoder.encode(outputStream);
    }
    
    @Override
    public void encode(final Tag tag, final OutputStream outputStream) throws IOException {
        this.encoder.encode(tag, outputStream);
    }
    
    @Override
    public Tag getTag() {
        return TwoPartValue.TAG;
    }
    
    public static TwoPartValueDecoder getDecoder() {
        return TwoPartValue.DECODER;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Shared label from TaggedValue; it is non-null once TaggedValue's static initializer has
        // run, since that initializer sets it to an empty string.
        final String label = TaggedValue.getLabel();
        sb.append(TwoPartValue.LABELS[0]);
        GeneralizedTime current = this.first;
        // With a label set, a present first time is framed by entries 4 and 3, and a present
        // second time follows entry 2; entries 0 and 1 open and close the text.
        if (label != null) {
            if (current != null) {
                sb.append(TwoPartValue.LABELS[4]);
                sb.append(this.first);
                sb.append(TwoPartValue.LABELS[3]);
            }
            current = this.second;
        }
        if (current != null) {
            sb.append(TwoPartValue.LABELS[2]);
            sb.append(this.second);
        }
        sb.append(TwoPartValue.LABELS[1]);
        return sb.toString();
    }
    
    static {
        final String[] array = new String[5];
        int count = 0;
        // two XOR-encoded tables of length-prefixed segments, each decoded with its own key
        String packed = "";
        int key = 90;
        // This table's first segment is 25 chars long; later lengths come from the char after each
        // segment, stepped the same way as in TaggedValue.
        int segmentLength = 25;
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
                // Each char is XORed with key, 90 for the first table and 46 for the second,
                // combined with a constant picked by index modulo 7.
                chars[index] = (char)(chars[index] ^ (key ^ ((index % 7 != 0) ? ((index % 7 != 1) ? ((index % 7 != 2) ? ((index % 7 != 3) ? ((index % 7 != 4) ? ((index % 7 != 5) ? 49 : 91) : 49) : 118) : 8) : 63) : 37)));
                ++index;
            } while (index < chars.length);
            array[count++] = new String(chars).intern();
            if ((position += segmentLength) < packed.length()) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondTable) {
                break;
            }
            packed = "";
            key = 46;
            segmentLength = 2;
            position = -1;
            secondTable = true;
        }
        LABELS = array;
        // TAG and DECODER are assigned only after the label table is built, at the end of class
        // initialization.
        TAG = SEQUENCE.TAG;
        DECODER = new TwoPartValueDecoder();
    }
}
