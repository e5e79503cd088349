/*
 * Writes the commitment type OID followed by its qualifiers as a DER SEQUENCE. The class only
 * encodes; it has no template for reading the value back.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * The commitment-type-indication attribute value (RFC 5126): the commitment type
 * and optional qualifiers.
 */
public class CommitmentTypeIndication implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final OBJECT_IDENTIFIER commitmentTypeId;
	private final SEQUENCE qualifiers;

	public CommitmentTypeIndication(OBJECT_IDENTIFIER commitmentTypeId) {
		this(commitmentTypeId, null);
	}

	public CommitmentTypeIndication(OBJECT_IDENTIFIER commitmentTypeId, SEQUENCE qualifiers) {
		this.commitmentTypeId = commitmentTypeId;
		this.qualifiers = qualifiers;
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
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(commitmentTypeId);
		// A null qualifier sequence and an empty one are both left out, so the output is then just
		// the one-element SEQUENCE holding the OID.
		if (qualifiers != null && qualifiers.size() > 0) {
			seq.addElement(qualifiers);
		}
		seq.encode(implicitTag, ostream);
	}
}
