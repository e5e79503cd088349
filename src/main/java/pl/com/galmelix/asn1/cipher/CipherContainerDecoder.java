/*
 * Turns a BER-encoded SEQUENCE into a CipherContainer. The SequenceTemplate built in the
 * constructor parses the raw sequence. decode then takes the first element as the header and looks
 * up the [0] and [1] tagged elements by tag. It passes all three to the CipherContainer
 * constructor, which builds its own body sequence from them.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;

import pl.com.galmelix.asn1.GeneralNameEntry;

/**
 * <p>Implements CipherContainer decoder</p>
 *
 * @see pl.com.galmelix.asn1.cipher.CipherContainer
 */
public class CipherContainerDecoder implements ASN1Template {

    private SequenceTemplate decoder = new SequenceTemplate();

    public CipherContainerDecoder() {
        // The first element is parsed as a sequence of GeneralNameEntry values, and decode later
        // casts it to SEQUENCE for the header.
        decoder.addElement(new SequenceOfTemplate(GeneralNameEntry.getTemplate()));
        decoder.addOptionalElement(new ContainerPartTemplate());
    }

    public boolean tagMatch(final Tag tag) {
        return CipherContainer.TAG.equals(tag);
    }

    public ASN1Value decode(
            final InputStream is)
            throws IOException, InvalidBERException {

        // Without an implicit tag, the plain SEQUENCE tag is expected.
        return decode(CipherContainer.TAG, is);
    }

    public ASN1Value decode(
            final Tag implicitTag,
            final InputStream is)
            throws IOException, InvalidBERException {
        final String mode = Config.getValue();
        final SEQUENCE seq = (SEQUENCE) decoder.decode(
                implicitTag,
                is);

        final ASN1Value metadataElement = seq.forTag(new Tag(0L));
        // Both branches of the conditional give the element found under [0]. The cast needs the
        // decoded element there to be a Metadata.
        final Metadata metadata = (mode == null ? (Metadata) metadataElement
                : (metadataElement != null ? (Metadata) seq.forTag(new Tag(0L)) : null));

        final ASN1Value encryptionInfoElement = seq.forTag(new Tag(1L));
        // As with [0], either branch gives the element stored under [1], cast to EncryptionInfo.
        final EncryptionInfo encryptionInfo = (mode == null ? (EncryptionInfo) encryptionInfoElement
                : (encryptionInfoElement != null ? (EncryptionInfo) seq.forTag(new Tag(1L)) : null));

        return new CipherContainer((SEQUENCE) seq.elementAt(0),
                metadata,
                encryptionInfo);
    }

}
