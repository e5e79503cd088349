package pl.com.galmelix.crypto.common.utils;

import java.util.Comparator;

public class IntPairComparator implements Comparator<ScanRecord> {

	@Override
	public int compare(ScanRecord first, ScanRecord second) {
		boolean z = CryptoException.getActive();
		ScanRecord record = first;
		if (z) {
			if (record == null)
				return -1;
			record = second;
		}
		if (z) {
			if (record == null)
				return -1;
			record = first;
		}
		int[] arrfirst = ScanRecord.getOffsets(record);
		if (z) {
			if (arrfirst == null)
				return -1;
			arrfirst = ScanRecord.getOffsets(second);
		}
		if (z) {
			if (arrfirst == null)
				return -1;
			arrfirst = ScanRecord.getOffsets(first);
		}
		int n = arrfirst[0];
		int n2 = ScanRecord.getOffsets(second)[0];
		if (z) {
			if (n <= n2) {
				n = ScanRecord.getOffsets(first)[1];
				n2 = ScanRecord.getOffsets(second)[1];
				if (n > n2) {
					return 1;
				}
			}
			n = ScanRecord.getOffsets(first)[0];
			n2 = ScanRecord.getOffsets(second)[0];
		}
		if (n == n2) {
			n = ScanRecord.getOffsets(first)[1];
			if (!z) {
				return n;
			}
			if (n == ScanRecord.getOffsets(second)[1]) {
				return 0;
			}
		}
		return -1;
	}
}
