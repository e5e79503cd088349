// Stand-in for the renamed JSS fork's InvalidBERException: malformed BER/DER input.
// Written for this project; decoding is backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class InvalidBERException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidBERException(String message) {
		super(message);
	}

	public InvalidBERException(String message, Throwable cause) {
		super(message, cause);
	}
}
