package pl.com.galmelix.crypto.library.wrappers;

import java.net.URI;
import java.util.Date;

import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.xml.tasks.RevocationInfo;

/**
 * The result of a verification, as the verifiers fill it in. Result codes: 0 the signature is
 * valid, 1 it could not be verified (an error), 2 it is not valid.
 */
public class VerifyingResultWrapper {

	/**
	 * Starts at -1, outside 0, 1 and 2, until a verifier sets it. A wrapper nobody filled in then
	 * matches no result code.
	 */
	private int result = -1;
	private String failureMessage;
	/**
	 * Stays -1 until setFailureMessage is called. A code of -1 therefore means no failure was
	 * recorded.
	 */
	private int failureCode = -1;
	private String stackTrace;
	private String textReport;
	/**
	 * The file the caller passed in. It is kept apart from signedData because the two need not be
	 * the same.
	 */
	private URI dataToVerify;
	private URI signedData;
	/**
	 * The moment of verification, not a time taken from the signature.
	 */
	private Date time;
	private SignatureType signatureType;
	private String xadesClaimedRole;
	private Certificate signingCertificate;
	private RevocationInfo revocationInfo;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public int getFailureCode() {
		return failureCode;
	}

	/**
	 * The message and code are set in one call so they always describe the same failure.
	 */
	public void setFailureMessage(String failureMessage, int failureCode) {
		this.failureMessage = failureMessage;
		this.failureCode = failureCode;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * @return the messages logged while verifying
	 */
	public String getTextReport() {
		return textReport;
	}

	public void setTextReport(String textReport) {
		this.textReport = textReport;
	}

	/**
	 * @return the file given to verify
	 */
	public URI getDataToVerify() {
		return dataToVerify;
	}

	public void setDataToVerify(URI dataToVerify) {
		this.dataToVerify = dataToVerify;
	}

	/**
	 * @return the data the signature covers
	 */
	public URI getSignedData() {
		return signedData;
	}

	public void setSignedData(URI signedData) {
		this.signedData = signedData;
	}

	/**
	 * @return the date the signature was verified at
	 */
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public String getXadesClaimedRole() {
		return xadesClaimedRole;
	}

	public void setXadesClaimedRole(String xadesClaimedRole) {
		this.xadesClaimedRole = xadesClaimedRole;
	}

	public Certificate getSigningCertificate() {
		return signingCertificate;
	}

	public void setSigningCertificate(Certificate signingCertificate) {
		this.signingCertificate = signingCertificate;
	}

	/**
	 * @return the revocation data found for the signing certificate, or null
	 */
	public RevocationInfo getRevocationInfo() {
		return revocationInfo;
	}

	public void setRevocationInfo(RevocationInfo revocationInfo) {
		this.revocationInfo = revocationInfo;
	}
}
