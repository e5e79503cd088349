package pl.com.galmelix.logging;

/**
 * The events that the library logs. A record of an event carries the event's name as its first parameter.
 */
public enum LogMessage {

	SIGNATURE_PROCESS_START,

	SIGNATURE_PROCESS_END,

	CERTIFICATE_SET_CANCEL,

	PIN_CANCEL,

	SAVE_DOCUMENT_START,

	SAVE_DOCUMENT_END;

	/**
	 * @return the parameters of a log record of this event: its name
	 */
	public Object[] getParameters() {
		// A new array is built on each call, so callers may modify it.
		return new Object[] { name() };
	}

	/**
	 * @return the event of the given name, or null when there is none
	 */
	public static LogMessage fromString(String name) {
		// The match is exact and case-sensitive. Unknown or null names return null instead of
		// throwing like valueOf.
		if (name == null)
			return null;

		for (LogMessage message : values()) {
			if (message.name().equals(name))
				return message;
		}
		return null;
	}
}
