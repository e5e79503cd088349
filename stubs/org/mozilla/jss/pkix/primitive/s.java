// Stand-in for the renamed JSS fork's class s: a SubjectPublicKeyInfo (a public key for a request).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.pkix.primitive;

public class s extends SubjectPublicKeyInfo {

	private static final long serialVersionUID = 1L;

	/** From the DER encoding of a SubjectPublicKeyInfo. */
	public s(byte[] encoded) {
		super(encoded);
	}
}
