/*
 * Orders ScanRecord objects by ascending date. Unless CryptoException reports inactive, a missing
 * date sorts before any present one.
 */
package pl.com.galmelix.crypto.common.utils;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<ScanRecord> {

	@Override
	public int compare(ScanRecord first, ScanRecord second) {
		boolean z = CryptoException.isInactive();
		Date date = first.getDate();
		if (!z) {
			if (date == null) {
				// Two missing dates compare equal.
				return second.getDate() == null ? 0 : -1;
			}
			date = second.getDate();
		}
		if (!z) {
			if (date == null) {
				return 1;
			}
			date = first.getDate();
		}
		return date.compareTo(second.getDate());
	}
}
