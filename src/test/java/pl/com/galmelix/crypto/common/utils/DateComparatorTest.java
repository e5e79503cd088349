/*
 * Checks that DateComparator puts ScanRecord values with a null date before dated ones, treats two
 * undated records as equal, and orders dated records by time.
 */
package pl.com.galmelix.crypto.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateComparatorTest {

	@Test
	void recordsWithoutADateComeFirst() {
		ScanRecord later = new ScanRecord("later", new Date(2000L), true);
		ScanRecord earlier = new ScanRecord("earlier", new Date(1000L), true);
		ScanRecord undated = new ScanRecord("undated", null, true);
		DateComparator comparator = new DateComparator();

		assertEquals(-1, comparator.compare(undated, later));
		assertEquals(1, comparator.compare(later, undated));
		assertEquals(0, comparator.compare(undated, new ScanRecord("undated too", null, true)));

		// Sorting later (2000 ms), undated and earlier (1000 ms) must give undated, earlier,
		// later, so the dated records come out in rising time after the undated one.
		List<ScanRecord> records = new ArrayList<ScanRecord>(List.of(later, undated, earlier));
		records.sort(comparator);
		assertEquals(List.of(undated, earlier, later), records);
	}
}
