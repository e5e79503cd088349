// Stand-in for the renamed JSS fork's TimeBase: a point in time written as a UTCTime or a
// GeneralizedTime. Written for this project; BouncyCastle formats and parses the times.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;

public abstract class TimeBase implements ASN1Value {

	private final Date date;
	private final Tag tag;

	protected TimeBase(Date date, Tag tag) {
		this.date = new Date(date.getTime());
		this.tag = tag;
	}

	public Date toDate() {
		return new Date(date.getTime());
	}

	@Override
	public Tag getTag() {
		return tag;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(tag, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Primitive primitive = tag.equals(Tag.UTC_TIME) ? new DERUTCTime(date) : new DERGeneralizedTime(date);
		ASN1Util.writePrimitive(ostream, implicitTag, primitive);
	}

	/** Reads the date of a UTCTime or GeneralizedTime element. */
	static Date readDate(ASN1Header header) throws InvalidBERException {
		try {
			if (header.getTag().equals(Tag.UTC_TIME)) {
				return ((ASN1UTCTime) ASN1Util.toPrimitive(header, Tag.UTC_TIME)).getAdjustedDate();
			}
			return ((ASN1GeneralizedTime) ASN1Util.toPrimitive(header, Tag.GENERALIZED_TIME)).getDate();
		} catch (ParseException | ClassCastException ex) {
			throw new InvalidBERException("Invalid time: " + ex.getMessage(), ex);
		}
	}

	static boolean isTime(Tag tag) {
		return Tag.UTC_TIME.equals(tag) || Tag.GENERALIZED_TIME.equals(tag);
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
