// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.error;

/**
 * Unchecked failure of a node filter while it decides on a node.
 */
public class NodeFilterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Object[] arguments;

	public NodeFilterException(String message, Object[] arguments, Exception cause) {
		super(FormatException.format(message, arguments), cause);
		this.arguments = arguments;
	}
}
