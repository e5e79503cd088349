// Stand-in for the renamed JSS fork's RdnTemplate: the template of a RelativeDistinguishedName
// (a SET OF attribute-value pairs, each kept encoded). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkix.primitive;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ANY;

public class RdnTemplate implements ASN1Template {

	private final ASN1Template set = new SET.OF_Template(ANY.getTemplate());

	@Override
	public boolean tagMatch(Tag tag) {
		return set.tagMatch(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return set.decode(istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return set.decode(implicitTag, istream);
	}
}
