// Stand-in for the renamed JSS fork's class a: a certificate extension (a() its OID, b() whether
// it is critical, c() its value bytes). Written for this project; BouncyCastle does the DER work.
package org.mozilla.jss.pkix.cert;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BOOLEAN;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.BIT_STRING;

public class a implements ASN1Value {

	private final OBJECT_IDENTIFIER extnId;
	private final boolean critical;
	private final OCTET_STRING value;

	public a(OBJECT_IDENTIFIER extnId, boolean critical, OCTET_STRING value) {
		this.extnId = extnId;
		this.critical = critical;
		this.value = value;
	}

	public OBJECT_IDENTIFIER a() {
		return extnId;
	}

	public boolean b() {
		return critical;
	}

	/** The extension value (the DER of the extension's own structure). */
	public BIT_STRING c() {
		return new BIT_STRING(value.toByteArray(), 0);
	}

	protected OCTET_STRING value() {
		return value;
	}

	@Override
	public Tag getTag() {
		return Tag.SEQUENCE;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(getTag(), ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(extnId);
		if (critical) {
			seq.addElement(new BOOLEAN(true));
		}
		seq.addElement(value);
		seq.encode(implicitTag, ostream);
	}
}
