package pl.com.galmelix.crypto.library.wrappers;

import pl.com.galmelix.crypto.library.interfaces.ILogger;

/**
 * Collects the messages logged during one operation; {@link #toString()} gives the text report.
 */
public class ResultLogger implements ILogger {

	private final StringBuilder report = new StringBuilder();

	@Override
	public synchronized void write(String message) {
		// Synchronized so that messages written from several threads do not interleave; each ends
		// with the platform line separator.
		report.append(message).append(System.lineSeparator());
	}

	@Override
	public synchronized String toString() {
		return report.toString();
	}
}
