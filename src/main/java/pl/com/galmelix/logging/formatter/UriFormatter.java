/*
 * Turns one log record into URL-encoded form data: the fixed parameters first, then time, level,
 * context, event, message and thrown, joined with "&". Context, event and thrown are left out when
 * they have no value. Keys and values are encoded as UTF-8 by URLEncoder, so a space becomes "+".
 */
package pl.com.galmelix.logging.formatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.logging.filter.LogContext;

/**
 * Formats a record as the form data (application/x-www-form-urlencoded) of one request to a log server:
 * the log parameters, then time (DateUtils), level, context, event (the first record parameter),
 * message and, when there is one, thrown.
 */
public class UriFormatter extends Formatter {

	private final LogContext context;

	private final Map<String, String> params;

	public UriFormatter(LogContext context, Map<String, String> params) {
		this.context = context;
		this.params = params;
	}

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet())
				append(sb, e.getKey(), e.getValue());
		}
		append(sb, "time", DateUtils.formatDateSafe(new Date(record.getMillis())));
		append(sb, "level", record.getLevel().getName());
		if (context != null && context.getName() != null)
			append(sb, "context", context.getName());
		Object[] parameters = record.getParameters();
		// The event is sent only when the first record parameter is not null; LogMessage puts the
		// event's name there.
		if (parameters != null && parameters.length > 0 && parameters[0] != null)
			append(sb, "event", parameters[0].toString());
		append(sb, "message", formatMessage(record));
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw)) {
				record.getThrown().printStackTrace(pw);
			}
			append(sb, "thrown", sw.toString());
		}
		return sb.toString();
	}

	/**
	 * A null key drops the pair, and a null value is sent as empty. "&" goes before every pair but
	 * the first. Example: a message of "a b&c" is written as "message=a+b%26c".
	 */
	private static void append(StringBuilder sb, String key, String value) {
		if (key == null)
			return;
		if (sb.length() > 0)
			sb.append('&');
		sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
		sb.append('=');
		sb.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}
}
