// Stand-in for the renamed JSS fork's ANY: a value kept in its encoded form, written back
// unchanged; getTemplate() reads any element into one. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ANY implements ASN1Value {

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return true;
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return new ANY(ASN1Header.read(istream).getEncoded());
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			return new ANY(ASN1Header.read(istream).expect(implicitTag).getEncoded());
		}
	};

	private final ASN1Header header;

	/** From one complete encoded element. */
	public ANY(byte[] encoded) {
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

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
