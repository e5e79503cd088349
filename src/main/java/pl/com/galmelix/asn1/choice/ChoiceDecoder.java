package pl.com.galmelix.asn1.choice;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.p;
import org.mozilla.jss.asn1.q;
import org.mozilla.jss.asn1.v;

/**
 * Decoder of a {@link Choice}: a character string or an {@link OptionalPair}
 * (as a policy qualifier of RFC 5280: a CPS URI or a user notice).
 */
public class ChoiceDecoder implements ASN1Template {

	private final q alternatives = new q();

	public ChoiceDecoder() {
		alternatives.a(v.getTemplate());
		alternatives.a(OptionalPair.getDecoder());
	}

	@Override
	public boolean tagMatch(Tag tag) {
		return alternatives.tagMatch(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		p chosen = (p) alternatives.decode(istream);
		return new Choice(chosen.a());
	}

	/** A CHOICE is never tagged implicitly: the element is read as it is. */
	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return decode(istream);
	}
}
