package pl.com.galmelix.crypto.timestamp.client;

import pl.com.galmelix.crypto.common.utils.CryptoException;

/**
 * A time stamp could not be had or does not match the data.
 */
public class TimeStampException extends CryptoException {

	private static final long serialVersionUID = -3782678832044781377L;

	/**
	 * Either a code or a cause is carried, never both.
	 */
	public TimeStampException(String message, int code) {
		super(message, code);
	}

	public TimeStampException(String message, Throwable cause) {
		super(message, cause);
	}
}
