// Stand-in for the renamed JSS fork's class ah: a context-specific tag ([n]).
// Written for this project; DER work is backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class ah extends Tag {

	public ah(long num) {
		super(num);
	}

	/** The context-specific tag [num]. */
	public static ah a(long num) {
		return new ah(num);
	}
}
