/*
 * Pairs an object identifier with parameters kept as ANY and encodes them as a SEQUENCE of the
 * identifier followed by the parameters under explicit context tag [0]. The constructor builds
 * that SEQUENCE once, and both encode methods delegate to it; a() and b() return the stored parts.
 * When l.c() returns true, the constructor skips its null checks and leaves the identifier field
 * unset. In that case it also encodes its first argument as the parameters.
 */
package org.mozilla.jss.b;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.util.Assert;

public class m implements ASN1Value {

    private static final String[] messages;

    static {
        String[] strings = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u001b';
        int pos = -1;
        while (true) {
            pos++;
            if (packed.isEmpty()) {
                break;
            }
            // Each chunk is cut from the packed string and XORed with a key that cycles every
            // seven chars. The first chunk is 0x1b chars long, and each later length is the char
            // that follows the previous chunk.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                chars[j] ^= 21 ^ ((j % 7 == 0) ? 'h' : (j % 7 == 1) ? '!' : (j % 7 == 2) ? '\017' : (j % 7 == 3) ? '5' : (j % 7 == 4) ? 'B' : (j % 7 == 5) ? '\021' : '`');
                j++;
            } while (j < chars.length);
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packedLength) break;
            chunkLength = packed.charAt(pos);
        }
        messages = strings;
    }

    private OBJECT_IDENTIFIER                 params;
    private ANY                encodedParams;
    private SEQUENCE                    encoder;

    private final static Tag tag = SEQUENCE.TAG;

    public OBJECT_IDENTIFIER a() {
        return params;
    }

    public ANY b() {
        return encodedParams;
    }

    public m(OBJECT_IDENTIFIER salt, ASN1Value algId) {
        // when set, the null checks are skipped and the first value is encoded instead
        boolean skipChecks = l.c();
        if (!skipChecks) {
            if (salt == null || algId == null)
                throw new IllegalArgumentException(messages[0]);

            this.params = salt;
        }

        /* try to keep the encoded version */
        if (!skipChecks && algId instanceof ANY) {
            encodedParams = (ANY) algId;
        } else {
            byte[] encoded = ASN1Util.encode(skipChecks ? salt : algId);
            try {
                encodedParams = (ANY) ASN1Util.decode(ANY.getTemplate(),
                                                              encoded);
            } catch (InvalidBERException ibe) {
                Assert.notReached(messages[1]);
            }
        }

        encoder = new SEQUENCE();
        encoder.addElement(salt);
        encoder.addElement(new EXPLICIT(new Tag(0), encodedParams));

    }

    @Override
    public Tag getTag() {
        return tag;
    }

    @Override
    public void encode(OutputStream ostream) throws IOException {
        encoder.encode(ostream);
    }

    @Override
    public void encode(Tag implicitTag, OutputStream ostream)
            throws IOException {
        // The implicit tag replaces the outer SEQUENCE tag, and the inner elements encode
        // unchanged.
        encoder.encode(implicitTag, ostream);
    }

    static Tag d() {
        return tag;
    }

    private final static n shared = new n();


    public static n c() {
        return shared;
    }

}
