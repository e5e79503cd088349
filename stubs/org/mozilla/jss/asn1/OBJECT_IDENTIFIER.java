// Stand-in for the renamed JSS fork's OBJECT_IDENTIFIER: an OID in dotted form.
// Written for this project; the DER work is done by BouncyCastle's ASN1ObjectIdentifier.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class OBJECT_IDENTIFIER implements ASN1Value {

	public static final Tag TAG = Tag.OBJECT_IDENTIFIER;

	private static final ASN1Template TEMPLATE = new ElementTemplate(TAG) {
		@Override
		protected ASN1Value build(ASN1Header header) throws InvalidBERException, IOException {
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) ASN1Util.toPrimitive(header, TAG);
			return new OBJECT_IDENTIFIER(oid.getId());
		}
	};

	private final ASN1ObjectIdentifier oid;

	public OBJECT_IDENTIFIER(String dotted) {
		this.oid = new ASN1ObjectIdentifier(dotted);
	}

	/** The dotted form, e.g. 1.2.840.113549.1.7.2. */
	public String toDottedString() {
		return oid.getId();
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Util.writePrimitive(ostream, implicitTag, oid);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OBJECT_IDENTIFIER && ((OBJECT_IDENTIFIER) obj).toDottedString().equals(toDottedString());
	}

	@Override
	public int hashCode() {
		return toDottedString().hashCode();
	}

	@Override
	public String toString() {
		// This stub gives the dotted form, while JSS's toString gives the numbers in braces,
		// separated by spaces.
		return toDottedString();
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
