// Stand-in for the renamed JSS fork's INTEGER: an ASN.1 INTEGER that is a BigInteger.
// Written for this project; the DER work is done by BouncyCastle's ASN1Integer.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends BigInteger implements ASN1Value {

	private static final long serialVersionUID = 1L;

	public static final Tag TAG = Tag.INTEGER;

	private static final ASN1Template TEMPLATE = new ElementTemplate(TAG) {
		@Override
		protected ASN1Value build(ASN1Header header) throws InvalidBERException, IOException {
			return new INTEGER(((ASN1Integer) ASN1Util.toPrimitive(header, TAG)).getValue().toByteArray());
		}
	};

	/** From the two's-complement big-endian bytes. */
	public INTEGER(byte[] value) {
		super(value);
	}

	public INTEGER(long value) {
		super(BigInteger.valueOf(value).toByteArray());
	}

	public INTEGER(int value) {
		this((long) value);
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
		ASN1Util.writePrimitive(ostream, implicitTag, new ASN1Integer(this));
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
