package pl.com.galmelix.logging.formatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.logging.filter.LogContext;

/**
 * Formats a record as one line of a log file:
 * time, level, [context], the message with its parameters, then the log parameters as (key=value, ...).
 * A thrown exception follows with its stack trace.
 */
public class FileFormatter extends Formatter {

	private final LogContext context;

	private final Map<String, String> params;

	/**
	 * Both arguments may be null. The parameters appear in the map's iteration order.
	 */
	public FileFormatter(LogContext context, Map<String, String> params) {
		this.context = context;
		this.params = params;
	}

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		// getMillis() is when the record was made, not when it is written.
		sb.append(DateUtils.formatDateSafe(new Date(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName());
		if (context != null && context.getName() != null)
			sb.append(" [").append(context.getName()).append(']');
		// formatMessage fills the message from the record's bundle and parameters, e.g. "sent {0}"
		// with "a.xml" gives "sent a.xml".
		sb.append(' ').append(formatMessage(record));

		// An empty map adds no parentheses at all.
		if (params != null && !params.isEmpty()) {
			sb.append(" (");
			boolean first = true;
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!first)
					sb.append(", ");
				sb.append(e.getKey()).append('=').append(e.getValue());
				first = false;
			}
			sb.append(')');
		}
		// The stack trace starts on its own line below the record line.
		sb.append(System.lineSeparator());

		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw)) {
				record.getThrown().printStackTrace(pw);
			}
			sb.append(sw);
		}
		return sb.toString();
	}
}
