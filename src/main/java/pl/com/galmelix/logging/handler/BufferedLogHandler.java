package pl.com.galmelix.logging.handler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the records logged before the real handlers are set up, so that they can be
 * handed on to them; the oldest records are dropped once the buffer is full.
 */
public class BufferedLogHandler extends Handler {

	/**
	 * Once 10000 records are held, each new record pushes out the oldest.
	 */
	private static final int MAX_RECORDS = 10000;

	private final LinkedList<LogRecord> records = new LinkedList<>();

	@Override
	public synchronized void publish(LogRecord record) {
		// Null records and records rejected by the level or filter are ignored.
		if (record == null || !isLoggable(record))
			return;

		records.add(record);
		if (records.size() > MAX_RECORDS)
			records.removeFirst();
	}

	/**
	 * @return the kept records, oldest first
	 */
	public synchronized List<LogRecord> getRecords() {
		// A copy, so callers can iterate it while records are still being published.
		return new ArrayList<>(records);
	}

	@Override
	public void flush() {
		// records stay here until they are taken with getRecords()
	}

	@Override
	public synchronized void close() {
		// Records not taken before close are lost.
		records.clear();
	}
}
