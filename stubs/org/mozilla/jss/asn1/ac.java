// Stand-in for the renamed JSS fork's class ac: a SEQUENCE being built or read
// (a(value) adds, a(i) reads, a() counts). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class ac extends SEQUENCE {

	public static final Tag e = Tag.SEQUENCE;

	public void a(ASN1Value value) {
		addElement(value);
	}

	public void a(Tag implicitTag, ASN1Value value) {
		addElement(implicitTag, value);
	}

	public ASN1Value a(int index) {
		return elementAt(index);
	}

	public int a() {
		return size();
	}

	public ASN1Value a(Tag tag) {
		return forTag(tag);
	}
}
