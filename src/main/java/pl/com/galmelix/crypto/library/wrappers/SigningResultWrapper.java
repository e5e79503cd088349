package pl.com.galmelix.crypto.library.wrappers;

import java.net.URI;
import java.util.Date;
import java.util.List;

import pl.com.galmelix.crypto.library.SignatureType;

/**
 * The result of a signing job, as the signers fill it in. Result codes: 0 signed with a
 * qualified certificate, 1 with a non-qualified one, 2 with the certificate of a personal ID
 * card, 3 not signed.
 */
public class SigningResultWrapper {

	/**
	 * -1 lies outside the result codes 0 to 3, so it marks a result that was never set.
	 */
	private int result = -1;
	private String failMessage;
	/**
	 * -1 until setFailMessage is called; the code and the message are always set together so they
	 * stay paired.
	 */
	private int failCode = -1;
	private String stackTrace;
	private String textReport;
	private URI dataToSign;
	private URI signatureFile;
	private SignatureType signatureType;
	private Date time;
	/**
	 * The element type is left open; it depends on the signer that fills it in.
	 */
	private List<?> certPath;
	/**
	 * Kept as the signer's own object; readers must cast to the type that signer stored.
	 */
	private Object attributes;
	private TimeStampingResultWrapper timeStampingWrapper;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getFailMessage() {
		return failMessage;
	}

	public int getFailCode() {
		return failCode;
	}

	public void setFailMessage(String failMessage, int failCode) {
		this.failMessage = failMessage;
		this.failCode = failCode;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * @return the messages logged while signing
	 */
	public String getTextReport() {
		return textReport;
	}

	public void setTextReport(String textReport) {
		this.textReport = textReport;
	}

	public URI getDataToSign() {
		return dataToSign;
	}

	public void setDataToSign(URI dataToSign) {
		this.dataToSign = dataToSign;
	}

	public URI getSignatureFile() {
		return signatureFile;
	}

	public void setSignatureFile(URI signatureFile) {
		this.signatureFile = signatureFile;
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * @return the signing time put in the signature
	 */
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * @return the certificate path of the signing certificate, signer first
	 */
	public List<?> getCertPath() {
		return certPath;
	}

	public void setCertPath(List<?> certPath) {
		this.certPath = certPath;
	}

	/**
	 * @return the signed attributes of the signature, as the signer gave them
	 */
	public Object getAttributes() {
		return attributes;
	}

	public void setAttributes(Object attributes) {
		this.attributes = attributes;
	}

	public TimeStampingResultWrapper getTimeStampingWrapper() {
		return timeStampingWrapper;
	}

	public void setTimeStampingWrapper(TimeStampingResultWrapper timeStampingWrapper) {
		this.timeStampingWrapper = timeStampingWrapper;
	}
}
