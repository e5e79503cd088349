/*
 * Subclass of TstInfo that only adds getTime, which returns genTime. Its template is the shared
 * TstInfo decoder with the token flag set, so decoding through getTemplate yields this class
 * instead of a plain TstInfo.
 */
package pl.com.galmelix.asn1;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.BOOLEAN;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.GeneralizedTime;
import org.mozilla.jss.asn1.ANY;

/**
 * A {@link TstInfo} read from a time-stamp token, seen by its time.
 */
public class TimeStampTokenInfo extends TstInfo {

	/**
	 * The true flag makes the decoder construct TimeStampTokenInfo instances.
	 */
	private static final ASN1Template TEMPLATE = new TstInfo.Template(true);

	public TimeStampTokenInfo(INTEGER version, OBJECT_IDENTIFIER policy, MessageImprint messageImprint, INTEGER serialNumber,
			GeneralizedTime genTime, ANY accuracy, BOOLEAN ordering, INTEGER nonce, GeneralNameEntry tsa, ANY extensions) {
		super(version, policy, messageImprint, serialNumber, genTime, accuracy, ordering, nonce, tsa, extensions);
	}

	/** The time of the stamp. */
	public GeneralizedTime getTime() {
		return getGenTime();
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
