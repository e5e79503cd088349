/*
 * Holds a time-stamp response status with its optional texts and failure bits, and converts them
 * to and from a DER SEQUENCE. TEMPLATE reads the three fields in order and leaves absent optional
 * ones null. encode writes back only the fields that are present, so a decoded status re-encodes
 * with the same elements.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.UTF8String;

/**
 * The status of a time-stamp response (PKIStatusInfo, RFC 3161): the status,
 * the optional status texts (UTF8Strings) and the optional failure bits.
 */
public class StatusInfo implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(INTEGER.getTemplate());
			// The two trailing fields are optional but of different types, so the decoder can tell
			// them apart: a SEQUENCE of UTF8Strings, then a BIT STRING. Either one may be missing
			// on its own.
			fields.addOptionalElement(new SequenceOfTemplate(UTF8String.getTemplate()));
			fields.addOptionalElement(BIT_STRING.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			return new StatusInfo((INTEGER) seq.elementAt(0), (SEQUENCE) seq.elementAt(1), (BIT_STRING) seq.elementAt(2));
		}
	};

	private final INTEGER status;
	private final SEQUENCE statusString;
	private final BIT_STRING failInfo;

	public StatusInfo(INTEGER status, SEQUENCE statusString, BIT_STRING failInfo) {
		this.status = status;
		this.statusString = statusString;
		this.failInfo = failInfo;
	}

	public INTEGER getStatus() {
		return status;
	}

	/** The status texts; an empty sequence when there are none. */
	public SEQUENCE getStatusString() {
		// An empty SEQUENCE is returned instead of null so that callers can iterate without a
		// check. It is a new object on each call, so adding to it does not change this status.
		return statusString != null ? statusString : new SEQUENCE();
	}

	/** The failure bits, or null. */
	public BIT_STRING getFailInfo() {
		return failInfo;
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
		seq.addElement(status);
		// A missing text list is left out rather than written as an empty SEQUENCE, which would
		// add an element the input did not have.
		if (statusString != null) {
			seq.addElement(statusString);
		}
		if (failInfo != null) {
			seq.addElement(failInfo);
		}
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
