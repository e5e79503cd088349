/*
 * Encodes a SEQUENCE holding an optional FirstPart followed by an optional SecondPart, and keeps
 * typed references to whichever parts were given. Each constructor adds only the parts it
 * receives, in first-then-second order, so the encoded sequence has zero, one or two elements.
 * Decoding goes through the shared OptionalPairDecoder, which picks among these constructors
 * according to the parts it finds.
 */
package pl.com.galmelix.asn1.choice;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;

import pl.com.galmelix.xml.AbstractXmlNode;

public class OptionalPair implements ASN1Value {
    private SEQUENCE encoder;
    private FirstPart first;
    private SecondPart second;
    private static final Tag TAG;
    private static final OptionalPairDecoder DECODER;
    
    public OptionalPair() {
        this.encoder = new SEQUENCE();
    }
    
    public OptionalPair(final FirstPart first, final SecondPart second) {
        this.encoder = new SEQUENCE();
        final int flag = Flags.secondary();
        this.encoder.addElement(first);
        this.encoder.addElement(second);
        this.first = first;
        this.second = second;
        // With Flags.secondary() non-zero, building a full pair raises the state counter shared
        // through AbstractXmlNode by one.
        if (flag != 0) {
            AbstractXmlNode.setState(1 + AbstractXmlNode.getState());
        }
    }
    
    public OptionalPair(final FirstPart first) {
        this.encoder = new SEQUENCE();
        this.encoder.addElement(first);
        this.first = first;
    }
    
    public OptionalPair(final SecondPart second) {
        this.encoder = new SEQUENCE();
        this.encoder.addElement(second);
        this.second = second;
    }
    
    @Override
    public Tag getTag() {
        return OptionalPair.TAG;
    }
    
    @Override
    public void encode(final OutputStream outputStream) throws IOException {
        this.encoder.encode(outputStream);
    }
    
    @Override
    public void encode(final Tag tag, final OutputStream outputStream) throws IOException {
        this.encoder.encode(tag, outputStream);
    }
    
    public static OptionalPairDecoder getDecoder() {
        return OptionalPair.DECODER;
    }
    
    public SecondPart getSecond() {
        return this.second;
    }
    
    public FirstPart getFirst() {
        return this.first;
    }
    
    /**
     * Package-private access to the universal SEQUENCE tag, used by OptionalPairDecoder both for
     * tag matching and as the default tag when decoding.
     */
    static Tag getTypeTag() {
        return OptionalPair.TAG;
    }
    
    static {
        TAG = SEQUENCE.TAG;
        DECODER = new OptionalPairDecoder();
    }
}
