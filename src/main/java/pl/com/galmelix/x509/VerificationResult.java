/*
 * Plain mutable holder filled through setters. Status starts as NOT_COMPLETED and the message as
 * empty, so a result that no one fills in reads as not checked; the three CRL fields stay null
 * unless they are set.
 */
package pl.com.galmelix.x509;

/**
 * Result of checking a certificate; for a revoked one, the CRL that lists it.
 */
public class VerificationResult {

	private VerificationStatus status = VerificationStatus.NOT_COMPLETED;
	private String message = "";
	private String crlIssuer;
	private String crlThisUpdate;
	private String crlSerialNumber;

	public VerificationStatus getStatus() {
		return status;
	}

	public void setStatus(VerificationStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCrlIssuer() {
		return crlIssuer;
	}

	public void setCrlIssuer(String crlIssuer) {
		this.crlIssuer = crlIssuer;
	}

	public String getCrlThisUpdate() {
		return crlThisUpdate;
	}

	public void setCrlThisUpdate(String crlThisUpdate) {
		this.crlThisUpdate = crlThisUpdate;
	}

	public String getCrlSerialNumber() {
		return crlSerialNumber;
	}

	public void setCrlSerialNumber(String crlSerialNumber) {
		this.crlSerialNumber = crlSerialNumber;
	}
}
