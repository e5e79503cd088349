package pl.alvotec.error;

import java.text.MessageFormat;

/**
 * The content of an XML node does not have the expected form; the message is a pattern filled
 * with the arguments.
 */
public class FormatException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String pattern;
	private final Object[] arguments;

	public FormatException(String pattern, Object[] arguments) {
		super(format(pattern, arguments));
		this.pattern = pattern;
		this.arguments = arguments;
	}

	private static String format(String pattern, Object[] arguments) {
		// With no arguments the pattern itself is the message; a pattern that MessageFormat
		// rejects is also kept as it is, so the constructor does not throw.
		if (pattern == null || arguments == null) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, arguments);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}
}
