// Stand-in for the renamed JSS fork's AnyTemplate: a template that reads any element and keeps it
// encoded (as an ANY). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;

public class AnyTemplate implements ASN1Template {

	@Override
	public boolean tagMatch(Tag tag) {
		return true;
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return ANY.getTemplate().decode(istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return ANY.getTemplate().decode(implicitTag, istream);
	}
}
