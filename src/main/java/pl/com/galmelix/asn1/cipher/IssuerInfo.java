/*
 * Encodes an attribute-certificate holder made of three optional parts. Each non-null part is
 * written under its implicit context tag in the fixed order [0], [1], [2], so a holder with all
 * three null encodes as an empty SEQUENCE.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * The holder of an attribute certificate (Holder of RFC 5755): the base
 * certificate [0], the entity names [1] and the object digest info [2], each optional.
 */
public class IssuerInfo implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final SerialNumberInfo baseCertificateId;
	private final SEQUENCE entityName;
	private final EncryptionInfo objectDigestInfo;

	public IssuerInfo(SerialNumberInfo baseCertificateId, SEQUENCE entityName, EncryptionInfo objectDigestInfo) {
		this.baseCertificateId = baseCertificateId;
		this.entityName = entityName;
		this.objectDigestInfo = objectDigestInfo;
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
		if (baseCertificateId != null) {
			// The implicit [0] replaces the part's own SEQUENCE tag, so a reader must apply the
			// same context tags to tell the parts apart.
			seq.addElement(new Tag(0L), baseCertificateId);
		}
		if (entityName != null) {
			seq.addElement(new Tag(1L), entityName);
		}
		if (objectDigestInfo != null) {
			seq.addElement(new Tag(2L), objectDigestInfo);
		}
		seq.encode(implicitTag, ostream);
	}
}
