// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.error;

import java.text.MessageFormat;

/**
 * Base of the library's checked exceptions: a message pattern, its arguments and an optional cause.
 */
public class FormatException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object[] arguments;

	public FormatException(String message) {
		this(message, null, null);
	}

	public FormatException(String message, Object[] arguments) {
		this(message, arguments, null);
	}

	public FormatException(String message, Object[] arguments, Exception cause) {
		super(format(message, arguments), cause);
		this.arguments = arguments;
	}

	static String format(String message, Object[] arguments) {
		if (message == null || arguments == null) {
			return message;
		}
		try {
			return MessageFormat.format(message, arguments);
		} catch (IllegalArgumentException e) {
			return message;
		}
	}
}
