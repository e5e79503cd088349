// Stand-in for the renamed JSS fork's NULL. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class NULL implements ASN1Value {

	public static final Tag TAG = Tag.NULL;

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
		ASN1Util.writeTLV(ostream, implicitTag, false, new byte[0]);
	}
}
