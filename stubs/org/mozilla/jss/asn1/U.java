// Stand-in for the renamed JSS fork's class U: an OCTET STRING (a() gives the bytes, d() the template).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class U extends OCTET_STRING {

	public U(byte[] data) {
		super(data);
	}

	public byte[] a() {
		return toByteArray();
	}

	public static ASN1Template d() {
		return getTemplate();
	}
}
