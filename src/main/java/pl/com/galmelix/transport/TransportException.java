package pl.com.galmelix.transport;

/** Failure while reading data from or writing data to a file, a URL or a server. */
public class TransportException extends java.io.IOException {

	/**
	 * As an IOException, it is caught by any catch of IOException, so some callers wrap one
	 * TransportException inside another.
	 */
	private static final long serialVersionUID = 4127384516277352093L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
