/*
 * Wraps a PBEKeySpec as a PBEKey, storing an algorithm name, a type and two ints beside it.
 * Password, salt and iteration count are read from the spec on each call. getEncoded turns the
 * password into bytes through b's static helpers, and the constructor may reset the shared switch
 * that those helpers and c's derivation check.
 */
package org.mozilla.jss.b.a;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * A PBE key backed by a PBEKeySpec.
 */
public class a implements PBEKey {

    String a;  /* algorithm name */
    int b_2;   /* PKCS5TYPE or PKCS12TYPE */
    int c;     /* iteration hint */
    int d;     /* key length */
    PBEKeySpec e;
    boolean f = false;

    /**
     * Built once at class load by XOR-ing each char with a key that cycles every seven positions,
     * then interned.
     */
    private final static String format; static { char[] chars = "".toCharArray();
    int j = 0; int k = 'e';
    while (j < chars.length) { chars[j] ^= k ^ ((j % 7 == 0) ? 'E' : (j % 7 == 1) ? '?' : (j % 7 == 2) ? '/' : (j % 7 == 3) ? '5' : (j % 7 == 4) ? 'V' : (j % 7 == 5) ? 'J' : '\013'); j++; }
    format = new String(chars).intern(); }

    /* type field */
    public static int PKCS5TYPE = 1;
    public static int PKCS12TYPE = 2;

    public a(String algorithm, int type, int iterationHint,
                       int keyLength, PBEKeySpec spec) {
        this.a = algorithm;
        this.b_2 = type;
        this.c = iterationHint;
        this.d = keyLength;
        this.e = spec;
        // When the external state is nonzero, b's shared switch gets a fresh non-null array, so
        // later conversions take their full path.
        if (AbstractXmlNode.getState() != 0) {
            b.b(new int[3]);
        }
    }

    @Override
    public String getAlgorithm() {
        return a;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public byte[] getEncoded() {
        // PKCS12TYPE with a non-null switch gives two bytes per char, high byte first, plus two
        // trailing zero bytes, so "ab" becomes 00 61 00 62 00 00; any other case keeps one low
        // byte per char.
        if( b.d() != null && b_2 == PKCS12TYPE ) {
            return b.c(e.getPassword());
        } else {
            return b.a(e.getPassword());
        }
    }

    @Override
    public char[] getPassword() {
        return e.getPassword();
    }

    @Override
    public byte[] getSalt() {
        return e.getSalt();
    }

    @Override
    public int getIterationCount() {
        return e.getIterationCount();
    }

}
