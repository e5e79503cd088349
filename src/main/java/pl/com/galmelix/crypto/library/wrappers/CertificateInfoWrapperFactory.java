package pl.com.galmelix.crypto.library.wrappers;

import java.security.cert.CertificateException;

import pl.com.galmelix.crypto.library.SignatureType;

/**
 * Makes the certificate entries of the certificate paths in results. An adapter hands its
 * factory to its signers and verifiers; the factory also keeps the type of the signature being
 * made and its signed attributes, for the entries to report.
 */
public class CertificateInfoWrapperFactory {

	/**
	 * UNDETERMINED until the adapter sets the type of the signature being made.
	 */
	private SignatureType signatureType = SignatureType.UNDETERMINED;
	/**
	 * Kept as an Object because its type depends on the signer that set it; readers must cast to
	 * what that signer stored.
	 */
	private Object attributes;

	/**
	 * @param encodedCertificate the DER encoding of an X.509 certificate
	 */
	public CertificateInfoWrapper createCertificateInfoWrapper(byte[] encodedCertificate)
			throws CertificateException {
		// Each call parses the encoding afresh; nothing is cached, so the same certificate gives a
		// new wrapper every time.
		return new CertificateInfoWrapper(encodedCertificate);
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * @return the signed attributes of the signature being made, as the signer gave them
	 */
	public Object getAttributes() {
		return attributes;
	}

	public void setAttributes(Object attributes) {
		this.attributes = attributes;
	}
}
