package pl.com.galmelix.crypto.common.utils;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<ScanRecord> {

	@Override
	public int compare(ScanRecord first, ScanRecord second) {
		boolean z = CryptoException.isInactive();
		Date date = ScanRecord.getDate(first);
		if (!z) {
			if (date == null) {
				return -1;
			}
			date = ScanRecord.getDate(second);
		}
		if (!z) {
			if (date == null) {
				return -1;
			}
			date = ScanRecord.getDate(first);
		}
		return date.compareTo(ScanRecord.getDate(second));
	}
}
