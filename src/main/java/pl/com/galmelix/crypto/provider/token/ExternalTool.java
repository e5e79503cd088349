package pl.com.galmelix.crypto.provider.token;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;

/**
 * The tool's key stores (see the external ExternalTool) with a check of a key:
 * the key signs the SHA-256 digest of its certificate and the certificate's public key verifies it.
 */
public class ExternalTool extends pl.com.galmelix.crypto.provider.external.ExternalTool {

	/** the key signed and its certificate verified the signature */
	public static final int KEY_VERIFIED = 0;
	/** the signature did not verify with the certificate */
	public static final int KEY_MISMATCH = 1;

	/**
	 * After this many rejected passwords unlockEntry gives up.
	 */
	private static final int MAX_PASSWORD_ATTEMPTS = 3;
	/** the code the software provider gives a rejected password */
	private static final int WRONG_PASSWORD_CODE = 3200 + 0xa0;

	private String output = "";

	/**
	 * Checks a key of the tool with its password.
	 * 
	 * @param keyCertInfo - a key of this tool
	 * @param passwordContainer - the password of the key's store
	 * @return KEY_VERIFIED or KEY_MISMATCH; getOutput() tells the same in a line.
	 * @throws PasswordException when no right password is given
	 * @throws ProviderException when the key is not of this tool or its store can't be read
	 * @throws ProviderFailure when signing or verifying fails
	 */
	public int execute(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws PasswordException, ProviderException, ProviderFailure {
		// Reset first, so a failed check leaves empty output.
		output = "";
		// A null certificate means the store did not open without a password.
		if (keyCertInfo.getCert() == null) {
			unlockEntry(keyCertInfo, passwordContainer);
		}
		boolean verified;
		try {
			byte[] encoded = keyCertInfo.getCert();
			byte[] digest = MessageDigest.getInstance(SupportedDigestAlgorithm.SHA256.toString()).digest(encoded);
			byte[] signature = signData(digest, SupportedDigestAlgorithm.SHA256, keyCertInfo, passwordContainer);
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(encoded));
			PublicKey publicKey = certificate.getPublicKey();
			// An EC key gives SHA256withECDSA; an RSA key gives SHA256withRSA.
			Signature verifier = Signature.getInstance("SHA256with" + ("EC".equals(publicKey.getAlgorithm()) ? "ECDSA" : publicKey.getAlgorithm()));
			verifier.initVerify(publicKey);
			// The verifier hashes the certificate bytes itself, so it checks the signature that
			// signData made over their SHA-256 digest.
			verifier.update(encoded);
			verified = verifier.verify(signature);
			output = certificate.getSubjectX500Principal().getName() + (verified ? ": key verified" : ": key does not match the certificate");
		} catch (PasswordException e) {
			throw e;
		} catch (ProviderException e) {
			throw e;
		} catch (ProviderFailure e) {
			throw e;
		} catch (Exception e) {
			throw new ProviderFailure(e.getMessage(), e);
		}
		return verified ? KEY_VERIFIED : KEY_MISMATCH;
	}

	/**
	 * Unlocks an entry whose key store did not open without a password; the unlock sets its certificate.
	 */
	private void unlockEntry(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer) throws PasswordException {
		boolean isRetry = false;
		for (int attempt = 0; attempt < MAX_PASSWORD_ATTEMPTS; attempt++) {
			char[] password = passwordContainer.getPassword(keyCertInfo, isRetry);
			// Success needs both a true unlock and a certificate set by it; otherwise the password
			// is cleared and asked for again.
			if (keyCertInfo.unLock(password) && keyCertInfo.getCert() != null) {
				return;
			}
			passwordContainer.clearPassword(keyCertInfo);
			isRetry = true;
		}
		throw new PasswordException("Incorrect password", WRONG_PASSWORD_CODE);
	}

	/**
	 * @return the line the last check wrote, empty before one
	 */
	public String getOutput() {
		return output;
	}
}
