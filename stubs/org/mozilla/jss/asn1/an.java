// Stand-in for the renamed JSS fork's class an: a UTCTime (as in a signing-time attribute).
// Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.util.Date;

public class an extends TimeBase {

	public an(Date date) {
		super(date, Tag.UTC_TIME);
	}
}
