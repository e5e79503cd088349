// Stand-in for the renamed JSS fork's CHOICE: a CHOICE, the chosen value with the tag it came
// under (getValue() gives the value). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class CHOICE implements ASN1Value {

	private final Tag tag;
	private final ASN1Value value;

	public CHOICE(Tag tag, ASN1Value value) {
		this.tag = tag;
		this.value = value;
	}

	public ASN1Value getValue() {
		return value;
	}

	@Override
	public Tag getTag() {
		return tag;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		if (tag.equals(value.getTag())) {
			value.encode(ostream);
		} else {
			value.encode(tag, ostream);
		}
	}

	/** A CHOICE cannot be tagged implicitly: it is written as it is. */
	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		encode(ostream);
	}

	@Override
	public String toString() {
		return tag + " " + value;
	}
}
