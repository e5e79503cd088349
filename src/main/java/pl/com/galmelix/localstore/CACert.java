package pl.com.galmelix.localstore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.pkix.cert.Certificate;

/**
 * A CA certificate kept in the local store. A trusted one may end a certificate path;
 * an untrusted one (e.g. taken from a time stamp token) only helps to build it.
 */
public class CACert {

	private final byte[] encoded;
	private final X509Certificate x509;
	private boolean trusted = true;

	public CACert(byte[] encoded) throws CertificateException {
		this.x509 = toX509(encoded);
		// The certificate is stored re-encoded from the parsed form. PEM input is therefore kept
		// as DER, and isSame compares DER bytes.
		this.encoded = x509.getEncoded();
	}

	public CACert(byte[] encoded, boolean trusted) throws CertificateException {
		this(encoded);
		this.trusted = trusted;
	}

	/**
	 * Certificates built this way are trusted, as with the one-argument constructor.
	 */
	public CACert(Certificate certificate) throws CertificateException {
		this(certificate.getEncoded());
	}

	public static X509Certificate toX509(byte[] encoded) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}

	public X509Certificate getX509Certificate() {
		return x509;
	}

	/**
	 * A new decoded Certificate is built on each call.
	 */
	public Certificate getCertificate() throws InvalidBERException {
		return new Certificate(encoded);
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

	// the certificate whose issuer this CA is: names match and its key verifies the signature
	public boolean isIssuerOf(X509Certificate certificate) {
		// Names are compared as X500Principal values, not as strings.
		if (!x509.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(x509.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isSame(byte[] other) {
		return Arrays.equals(encoded, other);
	}
}
