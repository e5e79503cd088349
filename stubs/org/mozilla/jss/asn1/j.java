// Stand-in for the renamed JSS fork's class j: a BIT STRING made from bytes and a pad count
// (a() gives the bytes). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class j extends BIT_STRING {

	public j(byte[] bits, int padCount) {
		super(bits, padCount);
	}

	public byte[] a() {
		return getBits();
	}
}
