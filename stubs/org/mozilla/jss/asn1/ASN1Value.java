// Stand-in for the renamed JSS fork's ASN1Value: any value that can be DER-encoded.
// Written for this project; the encoding work is backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;

public interface ASN1Value {

	Tag getTag();

	void encode(OutputStream ostream) throws IOException;

	void encode(Tag implicitTag, OutputStream ostream) throws IOException;
}
