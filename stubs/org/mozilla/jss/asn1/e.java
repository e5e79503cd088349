// Stand-in for the renamed JSS fork's class e: an ANY (any element, kept encoded); d() is its template.
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;

public class e extends i {

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return true;
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return new e(ASN1Header.read(istream).getEncoded());
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			return new e(ASN1Header.read(istream).expect(implicitTag).getEncoded());
		}
	};

	public e(byte[] encoded) {
		super(encoded);
	}

	public static ASN1Template d() {
		return TEMPLATE;
	}
}
