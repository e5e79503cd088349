/*
 * Parses a DER-encoded X.509 certificate once and keeps its own copy of the bytes along with the
 * subject, issuer, serial number and validity dates. A malformed encoding throws
 * CertificateException from the constructor, so no wrapper is made.
 */
package pl.com.galmelix.crypto.library.wrappers;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * What a result reports of one certificate of a certificate path.
 */
public class CertificateInfoWrapper {

	private final byte[] encoded;
	private final String subject;
	private final String issuer;
	private final BigInteger serialNumber;
	private final Date notBefore;
	private final Date notAfter;

	public CertificateInfoWrapper(byte[] encodedCertificate) throws CertificateException {
		// A factory for type "X.509" produces X509Certificate objects, so the cast holds for any
		// encoding it accepts.
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encodedCertificate));
		this.encoded = encodedCertificate.clone();
		this.subject = certificate.getSubjectX500Principal().getName();
		this.issuer = certificate.getIssuerX500Principal().getName();
		this.serialNumber = certificate.getSerialNumber();
		this.notBefore = certificate.getNotBefore();
		this.notAfter = certificate.getNotAfter();
	}

	/**
	 * @return the DER encoding of the certificate
	 */
	public byte[] getEncoded() {
		// Each call returns a new copy, so callers cannot change the stored encoding.
		return encoded.clone();
	}

	/**
	 * @return the subject name (RFC 2253)
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @return the issuer name (RFC 2253)
	 */
	public String getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	@Override
	public String toString() {
		// The serial number is printed in hexadecimal, so serial 255 shows as "ff".
		return subject + " (" + issuer + ", " + serialNumber.toString(16) + ")";
	}
}
