/*
 * Represents an ASN.1 CHOICE between a CharacterString alternative (kind 0) and an OptionalPair
 * alternative (kind 1). The chosen alternative is kept both in a typed field and in the generic
 * value field. Tag lookup and both encode methods pass straight through to the held value, so the
 * choice adds no bytes of its own. The ASN1Value constructor and setValue pick the alternative by
 * runtime type, while the two typed constructors set it directly. One shared ChoiceDecoder and the
 * rejection message are built once in the static initializer.
 */
package pl.com.galmelix.asn1.choice;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.CharacterString;

public class Choice implements ASN1Value {
    public static final int KIND_SIMPLE = 0;
    public static final int KIND_COMPOSITE = 1;
    /**
     * Minus one until an alternative is set; each constructor starts from that value and
     * overwrites it once an alternative is chosen.
     */
    private int kind;
    private CharacterString simple;
    private OptionalPair composite;
    /**
     * Package-private generic view of whichever alternative is held; the typed field that matches
     * kind refers to the same object.
     */
    ASN1Value value;
    private static final ChoiceDecoder DECODER;
    private static final String errorMessage;
    
    /**
     * Delegates to setValue, so the alternative is chosen from the argument's runtime type instead
     * of from the declared parameter type.
     */
    public Choice(final ASN1Value value) {
        this.kind = -1;
        this.value = null;
        this.setValue(value);
    }
    
    public Choice(final CharacterString simple) {
        this.kind = -1;
        this.value = null;
        this.simple = simple;
        this.value = simple;
        this.kind = 0;
    }
    
    public Choice(final OptionalPair composite) {
        this.kind = -1;
        this.value = null;
        this.composite = composite;
        this.value = composite;
        this.kind = 1;
    }
    
    public ASN1Value getValue() {
        return this.value;
    }
    
    public int getKind() {
        return this.kind;
    }
    
    public CharacterString getSimple() {
        return this.simple;
    }
    
    public OptionalPair getComposite() {
        return this.composite;
    }
    
    /**
     * When Flags.primary() is non-zero the type is checked in order: a CharacterString becomes
     * kind 0, otherwise an OptionalPair becomes kind 1, and anything else is rejected with
     * IllegalArgumentException carrying the message built in the static initializer.
     */
    public void setValue(final ASN1Value value) {
        final int flag = Flags.primary();
        this.value = value;
        try {
            boolean matches = value instanceof CharacterString;
            if (flag != 0) {
                if (matches) {
                    this.simple = (CharacterString)value;
                    this.kind = 0;
                    return;
                }
                matches = value instanceof OptionalPair;
            }
            if (matches) {
                this.composite = (OptionalPair)value;
                this.kind = 1;
                if (flag != 0) {
                    return;
                }
            }
            throw new IllegalArgumentException(Choice.errorMessage);
        }
        catch (IllegalArgumentException ex) {
            throw unwrap(ex);
        }
    }
    
    @Override
    public Tag getTag() {
        return this.value.getTag();
    }
    
    @Override
    public void encode(final OutputStream outputStream) throws IOException {
        this.value.encode(outputStream);
    }
    
    @Override
    public void encode(final Tag tag, final OutputStream outputStream) throws IOException {
        this.value.encode(tag, outputStream);
    }
    
    public static ChoiceDecoder getDecoder() {
        return Choice.DECODER;
    }
    
    /**
     * Returns the same exception object unchanged; the catch in setValue rethrows whatever passes
     * through here.
     */
    private static IllegalArgumentException unwrap(final IllegalArgumentException ex) {
        return ex;
    }
    
    static {
        // XOR-decode the obfuscated error message
        final char[] chars = ""
                .toCharArray();
        // Each char is XORed with 98 combined with one of seven constants chosen by index modulo
        // 7, so the key pattern repeats every seven characters; the result is interned.
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char)(chars[index] ^ (98 ^ ((index % 7 != 0) ? ((index % 7 != 1) ? ((index % 7 != 2) ? ((index % 7 != 3) ? ((index % 7 != 4) ? ((index % 7 != 5) ? 86 : 35) : 11) : 76) : 18) : 66) : 18)));
            ++index;
        }
        errorMessage = new String(chars).intern();
        DECODER = new ChoiceDecoder();
    }
}
