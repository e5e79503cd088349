// Stand-in for the renamed JSS fork's class ax: an INTEGER made from a number.
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class ax extends INTEGER {

	private static final long serialVersionUID = 1L;

	public ax(long value) {
		super(value);
	}

	public ax(int value) {
		super(value);
	}

	ax(byte[] value) {
		super(value);
	}
}
