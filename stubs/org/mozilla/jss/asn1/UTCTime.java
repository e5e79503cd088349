// Stand-in for the renamed JSS fork's UTCTime: a UTCTime (as in a signing-time attribute).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.util.Date;

public class UTCTime extends TimeBase {

	public UTCTime(Date date) {
		super(date, Tag.UTC_TIME);
	}
}
