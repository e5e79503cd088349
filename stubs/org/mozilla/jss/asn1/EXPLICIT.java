// Stand-in for the renamed JSS fork's EXPLICIT: an EXPLICIT tag around a value (getContent() gives the value).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class EXPLICIT implements ASN1Value {

	private final Tag tag;
	private final ASN1Value content;

	public EXPLICIT(Tag tag, ASN1Value content) {
		this.tag = tag;
		this.content = content;
	}

	public ASN1Value getContent() {
		return content;
	}

	@Override
	public Tag getTag() {
		return tag;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(tag, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Util.writeTLV(ostream, implicitTag, true, ASN1Util.encode(content));
	}
}
