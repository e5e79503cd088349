// Stand-in for the renamed JSS fork's GeneralizedTime: a GeneralizedTime (toDate() gives the date, getTemplate() the
// template, which also reads a UTCTime). Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class GeneralizedTime extends TimeBase {

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return isTime(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			ASN1Header header = ASN1Header.read(istream);
			if (!isTime(header.getTag())) {
				throw new InvalidBERException("Not a time: " + header.getTag());
			}
			return new GeneralizedTime(readDate(header), header.getTag());
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			if (isTime(implicitTag)) {
				return decode(istream);
			}
			ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
			return new GeneralizedTime(readDate(new ASN1Header(Tag.GENERALIZED_TIME, false, header.getContents())), Tag.GENERALIZED_TIME);
		}
	};

	public GeneralizedTime(Date date) {
		super(date, Tag.GENERALIZED_TIME);
	}

	private GeneralizedTime(Date date, Tag tag) {
		super(date, tag);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
