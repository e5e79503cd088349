package pl.com.galmelix.x509.signing;

import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.pades.SignatureService;

/**
 * Verifies a signature of a PDF: the CMS signer over the bytes of the signature's byte range.
 */
public class PadesSignatureVerifier extends Pkcs7SignatureVerifier
{
	/**
	 * Verifies the signer of the signature field named (or numbered, from 0) by signatureName.
	 */
	public boolean verify(SignerInfo signerInfo, String signatureName, SignatureService document) throws CryptoException
	{
		// No separate signer certificate is given.
		return verifyWithCertificate(signerInfo, null, signatureName, document);
	}

	/**
	 * As {@link #verify(p, String, SignatureService)} with the given signer certificate (an
	 * x509.rsa_sha1 signature carries it in the signature dictionary).
	 */
	public boolean verifyWithCertificate(SignerInfo signerInfo, Certificate certificate, String signatureName,
			SignatureService document) throws CryptoException
	{
		byte[] content;
		try
		{
			content = document.getSignedContent(signatureName);
		}
		catch (Exception e)
		{
			// Any failure to get the signed bytes, such as an unknown name or a broken PDF, is
			// reported as a format failure.
			throw new CryptoException(e.getMessage(), FAIL_FORMAT);
		}
		return verifySigner(signerInfo, certificate, content);
	}
}
