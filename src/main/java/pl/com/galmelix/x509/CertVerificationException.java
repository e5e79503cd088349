package pl.com.galmelix.x509;

import pl.com.galmelix.crypto.common.utils.CryptoException;

/**
 * A certificate's path could not be built or checked (no trusted issuer, not valid at the
 * verifying date, revoked, wrong purpose, no revocation status).
 */
public class CertVerificationException extends CryptoException {

	private static final long serialVersionUID = -3782678832044781376L;

	/**
	 * Each failure reason has its own code, 1101 to 1106.
	 */
	public static final int NO_ISSUER = 1101;
	public static final int NOT_VALID = 1102;
	public static final int REVOKED = 1103;
	public static final int WRONG_PURPOSE = 1104;
	public static final int REVOCATION_UNKNOWN = 1105;
	public static final int PATH_INVALID = 1106;

	public CertVerificationException(String message, int code) {
		super(message, code);
	}

	public CertVerificationException(String message, int code, Throwable cause) {
		super(message, code);
		// The cause is attached here, as the super constructor used takes only a message and a
		// code.
		initCause(cause);
	}
}
