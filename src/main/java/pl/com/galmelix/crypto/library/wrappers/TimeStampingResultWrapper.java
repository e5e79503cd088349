package pl.com.galmelix.crypto.library.wrappers;

import java.util.Date;
import java.util.List;

import org.mozilla.jss.pkix.cert.Certificate;

/**
 * The result of getting a time stamp: 0 when a token was received and checked.
 */
public class TimeStampingResultWrapper {

	/**
	 * Starts at -1, which is not a valid result code, so an unfilled wrapper never reads as
	 * success. Only 0 means a token was received and checked.
	 */
	private int result = -1;
	private Date time;
	/**
	 * The element type is left open, so callers cast the entries themselves.
	 */
	private List<?> certPath;
	/**
	 * Kept as the plain Object the client gave, without conversion.
	 */
	private Object attributes;
	private Certificate signingCertificate;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * @return the time the token gives
	 */
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * @return the certificate path of the time-stamp authority
	 */
	public List<?> getCertPath() {
		return certPath;
	}

	public void setCertPath(List<?> certPath) {
		this.certPath = certPath;
	}

	/**
	 * @return the signed attributes of the token, as the client gave them
	 */
	public Object getAttributes() {
		return attributes;
	}

	public void setAttributes(Object attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return the certificate of the time-stamp authority
	 */
	public Certificate getSigningCertificate() {
		return signingCertificate;
	}

	public void setSigningCertificate(Certificate signingCertificate) {
		this.signingCertificate = signingCertificate;
	}
}
