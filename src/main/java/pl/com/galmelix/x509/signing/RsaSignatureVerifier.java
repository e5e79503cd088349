/*
 * Checks an RSA signature against data and a certificate, then checks the certificate itself
 * through CertVerifier unless the verifying properties ask for cryptography only. verify picks one
 * of three paths by the algorithm: a name ending in MGF1 goes to the public provider, any other
 * name to a JCA Signature, and no algorithm to a raw PKCS#1 decryption whose DigestInfo digest is
 * compared with the data. Each call resets the message and code that the getters return, and any
 * failure sets them, so read them after verify returns.
 */
package pl.com.galmelix.x509.signing;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.CertVerifier;

/**
 * Verifies raw RSA signatures (RsaSigner): with a signature algorithm, the signature of the data
 * (e.g. SHA256withRSA); without one, a PKCS#1 v1.5 signature whose DigestInfo holds the data itself
 * (a hash given by the caller).
 */
public class RsaSignatureVerifier
{
	/**
	 * Code set when the cryptographic check itself returns false.
	 */
	public static final int FAIL_SIGNATURE = 2001;
	/**
	 * Code of the CryptoException thrown when a path fails with an exception, such as an unknown
	 * algorithm name or a certificate that cannot be decoded.
	 */
	public static final int FAIL_FORMAT = 2005;

	private VerifyingResultWrapper resultWrapper;
	/**
	 * Set to null, verify stops after the signature check, as performOnlyCryptoVerification also
	 * makes it do.
	 */
	private VerifyingProperties verifyingProperties = new VerifyingProperties();
	private IPublicProvider publicProvider = new PublicProvider();
	private PasswordContainer passwordContainer;
	private CertificateInfoWrapperFactory certificateInfoWrapperFactory;
	private String failMessage = "";
	/**
	 * -1 means no failure since the last verify began.
	 */
	private int failCode = -1;

	public String getFailMessage()
	{
		return failMessage;
	}

	public int getFailCode()
	{
		return failCode;
	}

	public void setCertificateInfoWrapperFactory(CertificateInfoWrapperFactory factory)
	{
		this.certificateInfoWrapperFactory = factory;
	}

	public void setPasswordContainer(PasswordContainer passwordContainer)
	{
		this.passwordContainer = passwordContainer;
	}

	public void setResultWrapper(VerifyingResultWrapper resultWrapper)
	{
		this.resultWrapper = resultWrapper;
	}

	public void setVerifyingProperties(VerifyingProperties verifyingProperties)
	{
		this.verifyingProperties = verifyingProperties;
	}

	/**
	 * @param signature the RSA signature value
	 * @param data the signed data (for no algorithm: the hash that the signature's DigestInfo holds)
	 * @param algorithm the signature algorithm, or null for a raw RSA signature of a given hash
	 * @param certificate the signer's certificate
	 * @return whether the signature (and, unless only the cryptography is checked, the certificate) is valid
	 */
	public boolean verify(byte[] signature, byte[] data, SupportedSignatureAlgorithm algorithm, Certificate certificate)
			throws CryptoException
	{
		failMessage = "";
		failCode = -1;
		boolean valid;
		try
		{
			// Names ending in MGF1 are handed to the public provider rather than looked up in the
			// JCA.
			if (algorithm != null && algorithm.toString().endsWith("MGF1"))
				valid = publicProvider.verifySignature(data, signature, algorithm, certificate);
			else if (algorithm != null)
				valid = verifyJca(signature, data, algorithm, certificate);
			else
				valid = verifyRaw(signature, data, certificate);
		}
		catch (Exception e)
		{
			throw new CryptoException(e.getMessage(), FAIL_FORMAT);
		}
		if (!valid)
			return fail("The signature is not valid", FAIL_SIGNATURE);
		if (resultWrapper != null)
			resultWrapper.setSigningCertificate(certificate);
		if (verifyingProperties != null && !verifyingProperties.isPerformOnlyCryptoVerification())
		{
			try
			{
				// Without a set verifying date the certificate is checked as of the current time.
				Date date = verifyingProperties.getVerifyingDate() != null ? verifyingProperties.getVerifyingDate() : new Date();
				new CertVerifier(verifyingProperties, publicProvider, date, resultWrapper).verifyCertificate(certificate, true,
						CertVerifier.PURPOSE_SIGNING, verifyingProperties.getLocalStore());
			}
			catch (CertVerificationException e)
			{
				// The certificate failure's own code is reported instead of FAIL_SIGNATURE.
				return fail(e.getMessage(), e.getCode());
			}
		}
		return true;
	}

	private static boolean verifyJca(byte[] signature, byte[] data, SupportedSignatureAlgorithm algorithm,
			Certificate certificate) throws Exception
	{
		Signature verifier = Signature.getInstance(algorithm.toString());
		verifier.initVerify(publicKey(certificate));
		verifier.update(data);
		try
		{
			return verifier.verify(signature);
		}
		catch (java.security.SignatureException e)
		{
			// A malformed signature value counts as invalid rather than as a format failure.
			return false;
		}
	}

	private static PublicKey publicKey(Certificate certificate) throws Exception
	{
		// Re-encodes the JSS certificate through BouncyCastle to get a JCA public key.
		return new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(certificate.getEncoded()))
				.getPublicKey();
	}

	private static boolean verifyRaw(byte[] signature, byte[] hash, Certificate certificate) throws Exception
	{
		PublicKey key = publicKey(certificate);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] block;
		try
		{
			// Decrypting with the public key recovers the signed block with its padding removed.
			block = cipher.doFinal(signature);
		}
		catch (javax.crypto.BadPaddingException | javax.crypto.IllegalBlockSizeException e)
		{
			// Wrong padding or a wrong length means the signature does not match this key.
			return false;
		}
		try
		{
			// For example, a SHA-256 signature yields a DigestInfo holding a 32-byte digest, which
			// must equal the given hash byte for byte.
			return Arrays.equals(DigestInfo.getInstance(block).getDigest(), hash);
		}
		catch (IllegalArgumentException e)
		{
			// a bare PKCS#1 block without DigestInfo
			return Arrays.equals(block, hash);
		}
	}

	/**
	 * Records the failure and always returns false, so callers can return its result directly.
	 */
	private boolean fail(String message, int code)
	{
		failMessage = message;
		failCode = code;
		if (resultWrapper != null)
			resultWrapper.setFailureMessage(message, code);
		return false;
	}
}
