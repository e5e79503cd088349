// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.vendor.xml.support.util.errors;

/**
 * Failure of the XML support library.
 */
public class XmlSupportException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlSupportException(String message) {
		super(message);
	}

	public XmlSupportException(String message, Throwable cause) {
		super(message, cause);
	}
}
