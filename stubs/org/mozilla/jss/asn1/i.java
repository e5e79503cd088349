// Stand-in for the renamed JSS fork's class i: a value kept in its encoded form (an ANY),
// written back unchanged. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class i implements ASN1Value {

	private final ASN1Header header;

	/** From one complete encoded element. */
	public i(byte[] encoded) {
		try {
			this.header = ASN1Header.read(new ByteArrayInputStream(encoded));
		} catch (InvalidBERException | IOException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	public byte[] getEncoded() {
		return header.getEncoded();
	}

	/** Decodes the kept encoding with a template. */
	public ASN1Value decodeWith(ASN1Template template) throws InvalidBERException {
		return ASN1Util.decode(template, getEncoded());
	}

	@Override
	public Tag getTag() {
		return header.getTag();
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		ostream.write(getEncoded());
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Util.writeTLV(ostream, implicitTag, header.isConstructed(), header.getContents());
	}
}
