// Stand-in for the renamed JSS fork's SequenceOfTemplate: a SEQUENCE OF template; decoding gives a SEQUENCE
// holding each element read with the element template. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;

public class SequenceOfTemplate implements ASN1Template {

	private final ASN1Template elementTemplate;

	public SequenceOfTemplate(ASN1Template elementTemplate) {
		this.elementTemplate = elementTemplate;
	}

	@Override
	public boolean tagMatch(Tag tag) {
		return Tag.SEQUENCE.equals(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return decode(Tag.SEQUENCE, istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
		SEQUENCE result = new SEQUENCE();
		SEQUENCE.readAll(header, elementTemplate, result);
		return result;
	}
}
