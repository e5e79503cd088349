/*
 * Decodes an OptionalPair from a SEQUENCE whose two elements are both optional, then rebuilds the
 * value with the constructor that fits the parts present. Each instance fills its template once
 * with the FirstPart and SecondPart decoders, in that order. As a result, slot 0 of the decoded
 * sequence holds the first part and slot 1 the second, with null for a part that is absent.
 */
package pl.com.galmelix.asn1.choice;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;

public class OptionalPairDecoder implements ASN1Template {
    private SequenceTemplate registry;
    
    public OptionalPairDecoder() {
        this.registry = new SequenceTemplate();
        this.registry.addOptionalElement(FirstPart.getDecoder());
        this.registry.addOptionalElement(SecondPart.getDecoder());
    }
    
    @Override
    public boolean tagMatch(final Tag tag) {
        // Accepts only the universal SEQUENCE tag; a value carrying an implicit context tag must
        // be decoded through the tagged decode method.
        return OptionalPair.getTypeTag().equals(tag);
    }
    
    @Override
    public ASN1Value decode(final InputStream inputStream) throws InvalidBERException, IOException {
        return this.decode(OptionalPair.getTypeTag(), inputStream);
    }
    
    @Override
    public ASN1Value decode(final Tag tag, final InputStream inputStream) throws InvalidBERException, IOException {
        final SEQUENCE decoded = (SEQUENCE)this.registry.decode(tag, inputStream);
        final int flag = Flags.secondary();
        ASN1Value element = decoded.elementAt(0);
        // With the flag at zero: both slots filled gives a full pair; otherwise slot 0 alone, then
        // slot 1 alone, is checked; if neither is filled the result is an empty OptionalPair. For
        // example, a sequence carrying only a SecondPart leaves slot 0 null and reaches the
        // single-SecondPart constructor.
        if (flag == 0) {
            if (element != null) {
                element = decoded.elementAt(1);
                if (element != null) {
                    return new OptionalPair((FirstPart)decoded.elementAt(0), (SecondPart)decoded.elementAt(1));
                }
            }
            element = decoded.elementAt(0);
            if (element != null) {
                return new OptionalPair((FirstPart)decoded.elementAt(0));
            }
            element = decoded.elementAt(1);
        }
        if (element != null) {
            return new OptionalPair((SecondPart)decoded.elementAt(1));
        }
        return new OptionalPair();
    }
}
