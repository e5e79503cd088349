// Stand-in for the renamed JSS fork's class Y: a SEQUENCE OF template; decoding gives an ac
// holding each element read with the element template. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;

public class Y implements ASN1Template {

	private final ASN1Template elementTemplate;

	public Y(ASN1Template elementTemplate) {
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
