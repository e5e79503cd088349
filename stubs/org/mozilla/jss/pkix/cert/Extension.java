// Stand-in for the renamed JSS fork's Extension: a certificate extension (OID, critical flag,
// value). Written for this project; BouncyCastle does the DER work.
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

public class Extension implements ASN1Value {

	private final OBJECT_IDENTIFIER extnId;
	private final boolean critical;
	private final OCTET_STRING value;

	public Extension(OBJECT_IDENTIFIER extnId, boolean critical, OCTET_STRING value) {
		this.extnId = extnId;
		this.critical = critical;
		this.value = value;
	}

	public OBJECT_IDENTIFIER getExtnId() {
		return extnId;
	}

	public boolean getCritical() {
		return critical;
	}

	/** The extension value (the DER of the extension's own structure). */
	public BIT_STRING getValueBits() {
		return new BIT_STRING(value.toByteArray(), 0);
	}

	public OCTET_STRING getValue() {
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
