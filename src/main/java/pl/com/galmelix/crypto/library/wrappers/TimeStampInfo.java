/*
 * A plain holder for what a time stamp token says: its time, the signing certificate as a JSS
 * object and that certificate's issuer, subject and serial as strings. Each setter only stores its
 * argument, so the strings are never derived from or checked against the certificate.
 */
package pl.com.galmelix.crypto.library.wrappers;

import java.util.Date;

import org.mozilla.jss.pkix.cert.Certificate;

/**
 * What a time stamp token says: its time and the certificate of the authority that signed it.
 */
public class TimeStampInfo {

	private Certificate asn1Certificate;
	/**
	 * Stored by reference, so later changes to the caller's Date object show through here.
	 */
	private Date date;
	private String issuer;
	private String subject;
	private String serial;

	public Certificate getAsn1Certificate() {
		return asn1Certificate;
	}

	public void setAsn1Certificate(Certificate asn1Certificate) {
		this.asn1Certificate = asn1Certificate;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}
}
