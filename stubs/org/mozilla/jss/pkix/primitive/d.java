// Stand-in for the renamed JSS fork's class d: an AlgorithmIdentifier (OID with optional parameters).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkix.primitive;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;

public class d extends AlgorithmIdentifier {

	public d(OBJECT_IDENTIFIER oid, ASN1Value parameters) {
		super(oid, parameters);
	}
}
