package pl.com.galmelix.x509.signing;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;

/**
 * A BouncyCastle content signer whose key stays in the provider of the KeyCertInfo: the bytes
 * written to it are hashed and the hash is signed through IPrivateProvider.signData.
 * A provider failure is kept and given back by {@link #getFailure()}.
 */
class ProviderContentSigner implements ContentSigner
{
	private final KeyCertInfo keyCertInfo;
	private final SupportedDigestAlgorithm digestAlgorithm;
	private final PasswordContainer passwordContainer;
	private final AlgorithmIdentifier algorithmIdentifier;
	/**
	 * Collects every written byte, because the provider signs only a hash that is computed here.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private Exception failure;

	ProviderContentSigner(KeyCertInfo keyCertInfo, SupportedDigestAlgorithm digestAlgorithm,
			PasswordContainer passwordContainer) throws java.io.IOException
	{
		this.keyCertInfo = keyCertInfo;
		// A null digest algorithm falls back to the library default.
		this.digestAlgorithm = digestAlgorithm != null ? digestAlgorithm : SupportedDigestAlgorithm.getDefault();
		this.passwordContainer = passwordContainer;
		// Computed once from the certificate's key type and the digest, e.g. SHA256withRSA.
		this.algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder()
				.find(signatureAlgorithmName(keyCertInfo.getCertDecoded().getEncoded(), this.digestAlgorithm));
	}

	/** The JCA name of the signature algorithm for the certificate's key and the digest, e.g. SHA256withRSA. */
	static String signatureAlgorithmName(byte[] certificate, SupportedDigestAlgorithm digestAlgorithm)
			throws java.io.IOException
	{
		SubjectPublicKeyInfo keyInfo = new X509CertificateHolder(certificate).getSubjectPublicKeyInfo();
		String keyOid = keyInfo.getAlgorithm().getAlgorithm().getId();
		// Drops the hyphen to form the JCA name, e.g. SHA-256 gives SHA256.
		String digest = digestAlgorithm.toString().replace("-", "");
		// id-ecPublicKey. Every other key type is treated as RSA.
		if ("1.2.840.10045.2.1".equals(keyOid))
			return digest + "withECDSA";
		return digest + "withRSA";
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier()
	{
		return algorithmIdentifier;
	}

	@Override
	public OutputStream getOutputStream()
	{
		return buffer;
	}

	@Override
	public byte[] getSignature()
	{
		try
		{
			byte[] hash = MessageDigest.getInstance(digestAlgorithm.toString()).digest(buffer.toByteArray());
			// Reset so the next signature does not include these bytes. This happens even if the
			// provider then fails.
			buffer.reset();
			return keyCertInfo.getPrivateProvider().signData(hash, digestAlgorithm, keyCertInfo, passwordContainer);
		}
		catch (Exception e)
		{
			// Kept because BouncyCastle sees only the wrapping RuntimeOperatorException. A caller
			// can then recover, for example, a PasswordException.
			failure = e;
			throw new RuntimeOperatorException(e.getMessage(), e);
		}
	}

	/** The exception of the provider when signing failed, else null. */
	Exception getFailure()
	{
		return failure;
	}
}
