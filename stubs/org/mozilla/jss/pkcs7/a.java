// Stand-in for the renamed JSS fork's class a (pkcs7): an Attribute (a() its type, b() its values).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SET;

public class a extends Attribute {

	public a(OBJECT_IDENTIFIER type, SET values) {
		super(type, values);
	}

	public OBJECT_IDENTIFIER a() {
		return type();
	}

	public Values b() {
		return values();
	}
}
