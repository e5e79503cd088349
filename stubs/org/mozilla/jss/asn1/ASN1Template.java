// Stand-in for the renamed JSS fork's ASN1Template: a decoder for one ASN.1 type.
// Written for this project; the decoding work is backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;

public interface ASN1Template {

	boolean tagMatch(Tag tag);

	ASN1Value decode(InputStream istream) throws InvalidBERException, IOException;

	ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException;
}
