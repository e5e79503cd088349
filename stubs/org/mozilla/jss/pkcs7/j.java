// Stand-in for the renamed JSS fork's class j (pkcs7): an IssuerAndSerialNumber (a() the issuer,
// b() the serial number, c() the template). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.pkix.primitive.Name;

public class j extends IssuerAndSerialNumber {

	public j(Name issuer, INTEGER serialNumber) {
		super(issuer, serialNumber);
	}

	public Name a() {
		return getIssuer();
	}

	public INTEGER b() {
		return getSerialNumber();
	}

	public static ASN1Template c() {
		return TEMPLATE;
	}
}
