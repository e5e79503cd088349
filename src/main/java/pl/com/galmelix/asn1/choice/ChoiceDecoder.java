package pl.com.galmelix.asn1.choice;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.CHOICE;
import org.mozilla.jss.asn1.ChoiceTemplate;
import org.mozilla.jss.asn1.CharacterString;

/**
 * Decoder of a {@link Choice}: a character string or an {@link OptionalPair}
 * (as a policy qualifier of RFC 5280: a CPS URI or a user notice).
 */
public class ChoiceDecoder implements ASN1Template {

	private final ChoiceTemplate alternatives = new ChoiceTemplate();

	public ChoiceDecoder() {
		// Each alternative is matched by its tags: the string types for the first, the second's
		// own decoder for the other. The two must not share a tag.
		alternatives.addElement(CharacterString.getTemplate());
		alternatives.addElement(OptionalPair.getDecoder());
	}

	@Override
	public boolean tagMatch(Tag tag) {
		return alternatives.tagMatch(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		// Only the chosen value is kept; its type shows which alternative was read.
		CHOICE chosen = (CHOICE) alternatives.decode(istream);
		return new Choice(chosen.getValue());
	}

	/** A CHOICE is never tagged implicitly: the element is read as it is. */
	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return decode(istream);
	}
}
