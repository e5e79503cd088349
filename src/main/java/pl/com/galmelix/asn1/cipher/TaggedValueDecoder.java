/*
 * Decodes the CHOICE that TaggedValue encodes: either a SEQUENCE OF items read by ContentTemplate,
 * or a [0]-tagged CipherContainer. Only the [0] alternative produces a TaggedValue; the sequence
 * alternative is parsed and then returned as null.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.CHOICE;
import org.mozilla.jss.asn1.ChoiceTemplate;

import pl.com.galmelix.asn1.ContentTemplate;

public class TaggedValueDecoder implements ASN1Template {
    private ChoiceTemplate registry;
    
    public TaggedValueDecoder() {
        this.registry = new ChoiceTemplate();
        this.registry.addElement(new SequenceOfTemplate(new ContentTemplate()));
        this.registry.addElement(new Tag(0L), new CipherContainerDecoder());
    }
    
    @Override
    public boolean tagMatch(final Tag tag) {
        return this.registry.tagMatch(tag);
    }
    
    @Override
    public ASN1Value decode(final Tag tag, final InputStream inputStream) throws InvalidBERException, IOException {
        // The tag argument is ignored, because the choice template finds the alternative from the
        // tag it reads from the stream.
        return this.decode(inputStream);
    }
    
    @Override
    public ASN1Value decode(final InputStream inputStream) throws IOException, InvalidBERException {
        final String label = TaggedValue.getLabel();
        final CHOICE decoded = (CHOICE)this.registry.decode(inputStream);
        final Tag tag = decoded.getTag();
        // With a label set, a decoded choice that reports no tag returns null before reaching the
        // comparison below.
        if (label != null && tag == null) {
            return null;
        }
        // Tag(0L) is context-specific 0, the same tag TaggedValue writes, so a value encoded by
        // TaggedValue is decoded through this branch.
        if (tag.equals(new Tag(0L))) {
            return new TaggedValue((CipherContainer)decoded.getValue());
        }
        return null;
    }
}
