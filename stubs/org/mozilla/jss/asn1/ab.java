// Stand-in for the renamed JSS fork's class ab: a SET being built or read
// (a(value) adds, a(i) reads, a() counts). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class ab extends SET {

	public void a(ASN1Value value) {
		addElement(value);
	}

	public ASN1Value a(int index) {
		return elementAt(index);
	}

	public int a() {
		return size();
	}

	/** The given set as an ab (the same object when it already is one). */
	public static ab of(SET set) {
		if (set == null || set instanceof ab) {
			return (ab) set;
		}
		ab copy = new ab();
		for (int k = 0; k < set.size(); k++) {
			copy.addElement(set.tags.get(k), set.elementAt(k));
		}
		return copy;
	}
}
