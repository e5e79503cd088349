// Helper for the stand-ins of the renamed JSS fork: a template that reads one element with an
// expected tag and builds a value from it. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;

public abstract class ElementTemplate implements ASN1Template {

	private final Tag tag;

	protected ElementTemplate(Tag tag) {
		this.tag = tag;
	}

	/** Builds the value from the element read (its tag already checked). */
	protected abstract ASN1Value build(ASN1Header header) throws InvalidBERException, IOException;

	@Override
	public boolean tagMatch(Tag other) {
		return tag.equals(other);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return decode(tag, istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return build(ASN1Header.read(istream).expect(implicitTag));
	}
}
