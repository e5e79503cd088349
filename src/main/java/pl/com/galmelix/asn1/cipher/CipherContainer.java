package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;

/**
 * <p>Sequence of a header, an optional [0]-tagged metadata element
 * and an optional [1]-tagged encryption info.</p>
 */
public class CipherContainer implements ASN1Value {
    public static final Tag TAG = SEQUENCE.TAG;

    private SEQUENCE sequence;
    private SEQUENCE header;
    private Metadata metadata;
    private EncryptionInfo payload;

    @Override
    public Tag getTag() {
        return TAG;
    }

    public SEQUENCE getBody() {
        return sequence;
    }


    public SEQUENCE getHeader() {
        return header;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public EncryptionInfo getPayload() {
        return payload;
    }

    public CipherContainer(final SEQUENCE header, final Metadata metadata,
                           final EncryptionInfo payload) {
        final String mode = Config.getValue();

        this.sequence = new SEQUENCE();
        this.sequence = new SEQUENCE();

        this.header = header;
        if (mode != null) {
            if (header != null) {
                this.sequence.addElement(header);
            }

            this.metadata = metadata;
        }

        if (mode != null) {
            if (this.metadata != null) {
                this.sequence.addElement(new Tag(0L), metadata);
            }

            this.payload = payload;
        }

        if (mode != null) {
            if (this.payload == null) {
                return;
            }
        }
        this.sequence.addElement(new Tag(1L), payload);
    }

    @Override
    public void encode(OutputStream ostream) throws IOException {
        sequence.encode(ostream);
    }

    @Override
    public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
        sequence.encode(implicitTag, ostream);
    }

    @Override
    public String toString() {
        final String mode = Config.getValue();
        StringBuilder res = new StringBuilder();

        res.append(this.getClass().getName()).append(strings[3]);
        if (mode != null) {
            if (header != null) {
                res.append(strings[0]).append(header).append(strings[1]);
            }
        }

        if (mode != null) {
            if (metadata != null) {
                res.append(strings[2]).append(metadata).append(strings[5]);
            }
        }

        if (payload != null) {
            res.append(strings[4]).append(payload);
        }

        res.append(strings[6]);

        return res.toString();
    }

    private static final String[] strings = new String[7];

    static {
        // strings are stored XOR-encoded as length-prefixed chunks in two packed sources
        final int count = unpack("", '\u000b', 103, 0);
        unpack("", '\u0002', 3, count);
    }

    private static int unpack(final String packed, int length, final int key, int index) {
        final int[] mask = {64, 80, 23, 63, 113, 88, 100};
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
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }

}
