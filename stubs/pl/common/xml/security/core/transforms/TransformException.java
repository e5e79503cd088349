// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.common.xml.security.core.transforms;

import java.text.MessageFormat;

/**
 * A transform could not be applied.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object[] arguments;

	public TransformException(String message) {
		this(message, (Object[]) null);
	}

	public TransformException(String message, Object[] arguments) {
		super(format(message, arguments));
		this.arguments = arguments;
	}

	public TransformException(String message, Exception cause) {
		super(message, cause);
		this.arguments = null;
	}

	private static String format(String message, Object[] arguments) {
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
