package pl.com.galmelix.logging.filter;

/**
 * The context that log handlers work in, e.g. one task list being run. Handlers of the same
 * context replace each other; its name is written with each record.
 */
public class LogContext {

	/**
	 * May be null; the formatters then leave the context out of the record.
	 */
	private final String name;

	public LogContext(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
