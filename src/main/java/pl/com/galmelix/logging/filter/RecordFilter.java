package pl.com.galmelix.logging.filter;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

import pl.com.galmelix.logging.LogMessage;

/**
 * Filter that accepts only records whose message is in the configured set.
 */
public class RecordFilter implements Filter {

  /** The context. */
  private LogContext context;

  /**
   * Record Filter constructor.
   *
   * @param context
   *        the log context
   */
  public RecordFilter(LogContext context) {
    this.context = context;
  }

  /**
   * Check if a given LogRecord should be published or not.
   *
   * The first record parameter names the message; the record is published
   * only if that message is among the configured messages.
   *
   * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord)
   */
  @Override
  public boolean isLoggable(LogRecord record) {
    return FilterSettings.messages.contains(LogMessage.fromString((String) record.getParameters()[0]));
  }

}
