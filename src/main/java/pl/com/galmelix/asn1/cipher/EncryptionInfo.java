/*
 * Stores the four parts of an encryption info structure and builds, at construction time, the
 * SEQUENCE that both encode methods write out. Because of this, the encoding is fixed once the
 * object exists, and the getters only return the stored fields. toString builds text from a table
 * of pieces filled once by the static initializer, appending the parts in the same order they are
 * encoded.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;

/**
 * <p>Sequence of the algorithm, the optional attributes, the key info and the trailer.</p>
 */
public class EncryptionInfo implements ASN1Value {
    public static final Tag TAG = SEQUENCE.TAG;

    private ANY algorithm;
    private OBJECT_IDENTIFIER attributes;
    private org.mozilla.jss.pkix.primitive.AlgorithmIdentifier keyInfo;
    private org.mozilla.jss.asn1.BIT_STRING trailer;
    /**
     * The constructor replaces this sequence, so encode writes only the elements the constructor
     * added, in the order it added them.
     */
    private SEQUENCE sequence = new SEQUENCE();

    public ANY getAlgorithm() {
        return this.algorithm;
    }

    public OBJECT_IDENTIFIER getAttributes() {
        return this.attributes;
    }

    public org.mozilla.jss.pkix.primitive.AlgorithmIdentifier getKeyInfo() {
        return keyInfo;
    }

    public org.mozilla.jss.asn1.BIT_STRING getTrailer() {
        return this.trailer;
    }

    @Override
    public void encode(OutputStream ostream) throws IOException {
        sequence.encode(ostream);
    }

    @Override
    public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
        sequence.encode(implicitTag, ostream);
    }


    public Tag getTag() {
        return TAG;
    }

    public EncryptionInfo(final ANY algorithm, final OBJECT_IDENTIFIER attributes, final org.mozilla.jss.pkix.primitive.AlgorithmIdentifier keyInfo,
                          final org.mozilla.jss.asn1.BIT_STRING trailer) {
        this.algorithm = algorithm;
        this.attributes = attributes;
        this.keyInfo = keyInfo;
        final String mode = Config.getValue();
        this.trailer = trailer;
        this.sequence = new SEQUENCE();
        // The algorithm is added before any mode check, so it is the first element in every case.
        this.sequence.addElement(algorithm);
        // When Config.getValue() returns null, only the algorithm is encoded. The attributes, key
        // info and trailer are still stored and returned by the getters.
        if (mode != null) {
            // Attributes are optional: with algorithm, null, keyInfo and trailer, the sequence
            // gets three elements.
            if (attributes != null) {
                this.sequence.addElement(attributes);
            }
            this.sequence.addElement(keyInfo);
            this.sequence.addElement(trailer);
        }
    }

    @Override
    public String toString() {
        final StringBuilder res = new StringBuilder();
        final String mode = Config.getValue();
        // An opening and a closing piece from the table wrap the parts. The algorithm, attributes
        // and key info are shown only when the mode is non-null and the part is set, and the
        // trailer whenever it is set.
        res.append(strings[4]);
        if (mode != null) {
            if (algorithm != null) {
                res.append(strings[1]).append(algorithm).append(strings[5]);
            }
        }
        if (mode != null) {
            if (attributes != null) {
                res.append(strings[3]).append(attributes).append(strings[2]);
            }
        }
        if (mode != null) {
            if (keyInfo != null) {
                res.append(strings[6]).append(keyInfo).append(strings[2]);
            }
        }
        if (trailer != null) {
            res.append(strings[0]).append(trailer);
        }
        res.append(strings[7]);
        return res.toString();
    }

    /**
     * Filled by the static initializer. toString reads slots 0 to 7.
     */
    private static final String[] strings = new String[8];

    static {
        // strings are stored XOR-encoded as length-prefixed chunks in two packed sources
        final int count = unpack("", '\r', 18, 0);
        // The second call starts at the index the first call returned, so the two sources fill
        // consecutive slots.
        unpack("", '\u0010', 39, count);
    }

    /**
     * Reads chunks from packed, the first with the given length. Each char is XORed with key
     * combined with a mask entry that repeats every seven positions, and the result is stored at
     * index. The char after each chunk gives the next chunk's length. Returns the next free index.
     */
    private static int unpack(final String packed, int length, final int key, int index) {
        final int[] mask = {23, 46, 63, 47, 86, 76, 5};
        int position = 0;
        while (true) {
            if (packed.isEmpty()) {
                return index;
            }
            final char[] chars = packed.substring(position, position + length).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            strings[index++] = new String(chars).intern();
            position += length;
            // The loop ends when a chunk reaches the end of packed; otherwise the following char
            // is read as the next length.
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }
}
