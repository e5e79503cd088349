// Stand-in for the renamed JSS fork's ExplicitTemplate: the template of an EXPLICIT tag around a value;
// decoding gives an EXPLICIT. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ExplicitTemplate implements ASN1Template {

	private final Tag tag;
	private final ASN1Template content;

	public ExplicitTemplate(Tag tag, ASN1Template content) {
		this.tag = tag;
		this.content = content;
	}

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
		ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
		return new EXPLICIT(implicitTag, content.decode(header.contentStream()));
	}
}
