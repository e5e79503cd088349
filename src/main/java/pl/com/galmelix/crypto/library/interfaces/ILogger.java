package pl.com.galmelix.crypto.library.interfaces;

/**
 * Receives the messages the library logs.
 */
public interface ILogger {

	/**
	 * One call carries one message; ResultLogger adds the line separator itself, so callers pass
	 * no trailing newline.
	 */
	void write(String message);
}
