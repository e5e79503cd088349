// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.signature.engine.core.canonical;

import pl.xml.signature.engine.core.exceptions.FormatException;

/**
 * A node could not be canonicalized.
 */
public class HandlerException extends FormatException {

	private static final long serialVersionUID = 1L;

	public HandlerException(String message) {
		super(message);
	}

	public HandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
