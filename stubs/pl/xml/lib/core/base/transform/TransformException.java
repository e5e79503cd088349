// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.transform;

import pl.xml.lib.core.base.error.FormatException;

/**
 * A transform could not be applied.
 */
public class TransformException extends FormatException {

	private static final long serialVersionUID = 1L;

	public TransformException(String message, Object[] arguments) {
		super(message, arguments);
	}

	public TransformException(String message, Object[] arguments, Exception cause) {
		super(message, arguments, cause);
	}
}
