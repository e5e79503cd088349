package pl.com.galmelix.asn1.envelope;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * A span of time in milliseconds: its start, its length and an optional period
 * after which it repeats; a SEQUENCE of the INTEGERs that are given.
 */
public class TimeInterval implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final INTEGER start;
	private final INTEGER length;
	private final INTEGER period;

	public TimeInterval(INTEGER start, INTEGER length, INTEGER period) {
		this.start = start;
		this.length = length;
		this.period = period;
	}

	/** From the elements read with a {@link TimeIntervalTemplate}. */
	public TimeInterval(SEQUENCE parts) {
		// Takes 2 or 3 elements: the third, if present, is the period. Any more are ignored, and
		// fewer than 2 fails.
		this((INTEGER) parts.elementAt(0), (INTEGER) parts.elementAt(1),
				parts.size() > 2 ? (INTEGER) parts.elementAt(2) : null);
	}

	public INTEGER getLength() {
		return length;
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
		seq.addElement(start);
		seq.addElement(length);
		if (period != null) {
			seq.addElement(period);
		}
		seq.encode(implicitTag, ostream);
	}

	@Override
	public String toString() {
		// For example start 1000, length 500 and period 60000 give "1000+500/60000"; without a
		// period, "1000+500".
		return start + "+" + length + (period != null ? "/" + period : "");
	}
}
