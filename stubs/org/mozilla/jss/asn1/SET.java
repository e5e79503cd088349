// Stand-in for the renamed JSS fork's SET: an unordered collection of values; the DER encoding
// sorts the element encodings. Written for this project; element parsing is backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class SET extends SEQUENCE {

	public static final Tag TAG = Tag.SET;

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	protected byte[] contents() throws IOException {
		List<byte[]> encoded = encodedElements();
		encoded.sort(Arrays::compareUnsigned);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] element : encoded) {
			out.write(element);
		}
		return out.toByteArray();
	}

	/** A SET OF template: decoding gives a SET holding each element read with the element template. */
	public static class OF_Template implements ASN1Template {

		private final ASN1Template elementTemplate;

		public OF_Template(ASN1Template elementTemplate) {
			this.elementTemplate = elementTemplate;
		}

		@Override
		public boolean tagMatch(Tag tag) {
			return Tag.SET.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(Tag.SET, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
			SET result = new SET();
			readAll(header, elementTemplate, result);
			return result;
		}
	}
}
