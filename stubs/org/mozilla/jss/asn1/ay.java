// Stand-in for the renamed JSS fork's class ay: the algorithm element of an encryption info,
// kept in its encoded form. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class ay extends i {

	public ay(byte[] encoded) {
		super(encoded);
	}
}
