// Stand-in for the renamed JSS fork's OCTET_STRING: a string of bytes.
// Written for this project; the DER work is done by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING implements ASN1Value {

	public static final Tag TAG = Tag.OCTET_STRING;

	private static final ASN1Template TEMPLATE = new ElementTemplate(TAG) {
		@Override
		protected ASN1Value build(ASN1Header header) throws InvalidBERException, IOException {
			// a constructed (BER) string is joined by BouncyCastle
			return new OCTET_STRING(((ASN1OctetString) ASN1Util.toPrimitive(header, TAG)).getOctets());
		}
	};

	private final byte[] data;

	public OCTET_STRING(byte[] data) {
		this.data = data.clone();
	}

	public byte[] toByteArray() {
		return data.clone();
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Util.writePrimitive(ostream, implicitTag, new DEROctetString(data));
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
