package pl.com.galmelix.io;

/**
 * Thrown when a MIME message can't be parsed.
 */
public class MimeParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message carries the header value or delimiter that could not be parsed.
	 */
	public MimeParseException(String message) {
		super(message);
	}
}
