package pl.com.galmelix.asn1.cipher;

import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.SEQUENCE;

import pl.com.galmelix.asn1.CertIssuerSerial;

/**
 * The issuer names and serial number of a certificate with the issuer's unique
 * id (IssuerSerial of RFC 5755), as the base certificate of a holder.
 */
public class SerialNumberInfo extends CertIssuerSerial {

	/**
	 * Adds no state or behaviour; IssuerInfo takes this type for its base certificate id.
	 */
	public SerialNumberInfo(SEQUENCE issuer, INTEGER serial, BIT_STRING issuerUid) {
		super(issuer, serial, issuerUid);
	}
}
