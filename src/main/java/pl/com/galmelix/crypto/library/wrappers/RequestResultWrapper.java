package pl.com.galmelix.crypto.library.wrappers;

/**
 * The result of signing a certificate request.
 */
public class RequestResultWrapper {

	/**
	 * Stays false unless a signer reports success, so an untouched result reads as a failure.
	 */
	private boolean result = false;
	private String message;
	private String signedRequest;

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the signed request, Base64 encoded
	 */
	public String getSignedRequest() {
		return signedRequest;
	}

	public void setSignedRequest(String signedRequest) {
		this.signedRequest = signedRequest;
	}
}
