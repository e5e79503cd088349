/*
 * Groups up to five optional TimeInterval values and encodes those that are present. Each one goes
 * under an implicit context tag equal to its position. This class only encodes; it has no template
 * of its own.
 */
package pl.com.galmelix.asn1.envelope;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;

/**
 * When a value is valid: the earliest start [0], the allowed shift before [1]
 * and after [2], the latest end [3] and a repeating period [4], each an
 * optional {@link TimeInterval} under its context tag.
 */
public class ValidityPeriod implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final TimeInterval validFrom;
	private final TimeInterval notBefore;
	private final TimeInterval notAfter;
	private final TimeInterval validTo;
	private final TimeInterval period;

	public ValidityPeriod(TimeInterval validFrom, TimeInterval notBefore, TimeInterval notAfter,
			TimeInterval validTo, TimeInterval period) {
		this.validFrom = validFrom;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.validTo = validTo;
		this.period = period;
	}

	public TimeInterval getValidFrom() {
		return validFrom;
	}

	public TimeInterval getNotBefore() {
		return notBefore;
	}

	public TimeInterval getNotAfter() {
		return notAfter;
	}

	public TimeInterval getValidTo() {
		return validTo;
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
		// The array order defines the tag numbers, with index k becoming context tag [k], so
		// reordering it changes the tags.
		TimeInterval[] parts = { validFrom, notBefore, notAfter, validTo, period };
		for (int k = 0; k < parts.length; k++) {
			if (parts[k] != null) {
				// With only notAfter and period set, for example, the SEQUENCE holds [2] and [4],
				// leaving gaps for the absent parts; with all five null it is an empty SEQUENCE.
				seq.addElement(new Tag((long) k), parts[k]);
			}
		}
		seq.encode(implicitTag, ostream);
	}
}
