// Stand-in for the renamed JSS fork's Extension: a certificate extension (OID, critical flag,
// value). Written for this project; BouncyCastle does the DER work.
package org.mozilla.jss.pkix.cert;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;

public class Extension extends a {

	public Extension(OBJECT_IDENTIFIER extnId, boolean critical, OCTET_STRING value) {
		super(extnId, critical, value);
	}

	public OBJECT_IDENTIFIER getExtnId() {
		return a();
	}

	public boolean getCritical() {
		return b();
	}

	public OCTET_STRING getValue() {
		return value();
	}
}
