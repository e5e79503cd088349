package pl.com.galmelix.asn1.cipher;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * The [0]-tagged part of a {@link CipherContainer}: the issuer names and serial
 * number of the base certificate (IssuerSerial of RFC 5755, tagged [0]).
 */
public class Metadata extends SerialNumberInfo implements ASN1Value {

	/**
	 * Context tag [0]. The content is encoded as in SerialNumberInfo; only the reported tag
	 * differs.
	 */
	public static final Tag TAG = new Tag(0L);

	public Metadata(SEQUENCE issuer, INTEGER serial, BIT_STRING issuerUid) {
		super(issuer, serial, issuerUid);
	}

	@Override
	public Tag getTag() {
		return TAG;
	}
}
