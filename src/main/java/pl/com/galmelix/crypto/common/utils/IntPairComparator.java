/*
 * Compares ScanRecord objects by the first two entries of their offset arrays. The CryptoException
 * active flag switches between two rule sets.
 */
package pl.com.galmelix.crypto.common.utils;

import java.util.Comparator;

public class IntPairComparator implements Comparator<ScanRecord> {

	@Override
	public int compare(ScanRecord first, ScanRecord second) {
		// With the flag set, a null record or null offsets on either side gives -1.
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
		int[] arrfirst = record.getOffsets();
		if (z) {
			if (arrfirst == null)
				return -1;
			arrfirst = second.getOffsets();
		}
		if (z) {
			if (arrfirst == null)
				return -1;
			arrfirst = first.getOffsets();
		}
		int n = arrfirst[0];
		int n2 = second.getOffsets()[0];
		if (z) {
			// With the flag, 1 comes only when first[0] <= second[0] and first[1] > second[1],
			// e.g. {2,9} against {3,5}.
			if (n <= n2) {
				n = first.getOffsets()[1];
				n2 = second.getOffsets()[1];
				if (n > n2) {
					return 1;
				}
			}
			n = first.getOffsets()[0];
			n2 = second.getOffsets()[0];
		}
		if (n == n2) {
			n = first.getOffsets()[1];
			// Without the flag, equal first entries return first's second entry itself rather than
			// a sign.
			if (!z) {
				return n;
			}
			if (n == second.getOffsets()[1]) {
				return 0;
			}
		}
		return -1;
	}
}
