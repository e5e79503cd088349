package pl.com.galmelix.logging.handler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import pl.com.galmelix.logging.filter.LogContext;
import pl.com.galmelix.logging.filter.RecordFilter;

/**
 * A handler working in a log context. It publishes the records that the {@link RecordFilter}
 * lets through, formatted by its formatter and encoded in its encoding, to its target.
 */
public abstract class BaseLogHandler extends Handler {

	private final LogContext context;

	private boolean closed = false;

	/**
	 * Each handler gets its own filter for its context; a later setFilter call replaces it.
	 */
	protected BaseLogHandler(LogContext context) {
		this.context = context;
		setFilter(new RecordFilter(context));
	}

	public LogContext getContext() {
		return context;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (closed)
			return;

		// No exception from filtering, formatting or writing reaches the caller; each goes to the
		// ErrorManager with its own failure code.
		try {
			if (!isLoggable(record))
				return;
		} catch (RuntimeException e) {
			// a record the filter can't read
			reportError(null, e, ErrorManager.GENERIC_FAILURE);
			return;
		}

		String text;
		try {
			text = getFormatter().format(record);
		} catch (RuntimeException e) {
			reportError(null, e, ErrorManager.FORMAT_FAILURE);
			return;
		}

		try {
			write(text.getBytes(getCharset()));
		} catch (IOException | RuntimeException e) {
			reportError(null, e, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	public synchronized void close() {
		if (closed)
			return;
		closed = true;
		try {
			release();
		} catch (IOException e) {
			reportError(null, e, ErrorManager.CLOSE_FAILURE);
		}
	}

	/**
	 * @return the charset of the encoding set on the handler, else the platform's
	 */
	protected Charset getCharset() {
		String encoding = getEncoding();
		// An unknown encoding name makes Charset.forName throw, which publish reports as a write
		// failure.
		return encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
	}

	/**
	 * Sends one formatted record to the target.
	 */
	protected abstract void write(byte[] data) throws IOException;

	/**
	 * Frees the target when the handler is closed.
	 */
	protected abstract void release() throws IOException;
}
