// Small stand-in for a class of an outside XML canonicalisation library (shipped under renamed
// packages) that this project was built against; written for this project: only the members
// that the project calls.
package pl.a.a.a.a.a;

/**
 * A node could not be canonicalised, or the algorithm is not known.
 */
public class c extends Exception {

	private static final long serialVersionUID = 1L;

	public c(String message) {
		super(message);
	}

	public c(String message, Throwable cause) {
		super(message, cause);
	}
}
