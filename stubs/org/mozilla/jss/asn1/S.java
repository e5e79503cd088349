// Stand-in for the renamed JSS fork's class S: an OBJECT IDENTIFIER (b() gives the dotted form,
// e() the template). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class S extends OBJECT_IDENTIFIER {

	private static final ASN1Template TEMPLATE = new ElementTemplate(Tag.OBJECT_IDENTIFIER) {
		@Override
		protected ASN1Value build(ASN1Header header) throws InvalidBERException, IOException {
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) ASN1Util.toPrimitive(header, Tag.OBJECT_IDENTIFIER);
			return new S(oid.getId());
		}
	};

	public S(String dotted) {
		super(dotted);
	}

	public String b() {
		return toDottedString();
	}

	public static ASN1Template e() {
		return TEMPLATE;
	}
}
