// Stand-in for the renamed JSS fork's BOOLEAN. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Boolean;

public class BOOLEAN implements ASN1Value {

	public static final Tag TAG = Tag.BOOLEAN;

	private static final ASN1Template TEMPLATE = new ElementTemplate(TAG) {
		@Override
		protected ASN1Value build(ASN1Header header) throws InvalidBERException, IOException {
			return new BOOLEAN(((ASN1Boolean) ASN1Util.toPrimitive(header, TAG)).isTrue());
		}
	};

	private final boolean value;

	public BOOLEAN(boolean value) {
		this.value = value;
	}

	public boolean toBoolean() {
		return value;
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
		ASN1Util.writePrimitive(ostream, implicitTag, ASN1Boolean.getInstance(value));
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
