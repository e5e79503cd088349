package pl.com.galmelix.x509.signing;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Date;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.adapters.SignerAdapter;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * Raw RSA signatures (PKCS#1 v1.5) written as they are: of a hash that the input holds (the
 * properties' digest algorithm names it), or, with a digest algorithm given, of the input's hash
 * (RSA-SHA256: a SHA256withRSA signature of the input).
 */
public class RsaSigner extends SignerAdapter
{
	@Override
	public void sign(URI inputLocation, URI outputLocation, SigningProperties properties) throws PasswordException, Exception
	{
		sign(inputLocation, outputLocation, null, properties);
	}

	@Override
	public void sign(InputData inputData, OutputData outputData, SigningProperties properties) throws PasswordException, Exception
	{
		sign(inputData, outputData, null, properties);
	}

	public void sign(URI inputLocation, URI outputLocation, SupportedDigestAlgorithm digestAlgorithm, SigningProperties properties)
			throws PasswordException, Exception
	{
		// createSignature reads these properties. A direct call to it relies on properties set by
		// an earlier sign.
		this.signingProperties = properties;
		DataWriter.writeData(outputLocation, createSignature(DataReader.readData(inputLocation), digestAlgorithm));
	}

	public void sign(InputData inputData, OutputData outputData, SupportedDigestAlgorithm digestAlgorithm,
			SigningProperties properties) throws PasswordException, Exception
	{
		this.signingProperties = properties;
		DataWriter.writeData(outputData, createSignature(DataReader.readInputData(inputData), digestAlgorithm));
	}

	/**
	 * The signature of the data: with a digest algorithm, of the data's hash; without one, of the
	 * data as the hash of the properties' digest algorithm.
	 */
	public byte[] createSignature(byte[] data, SupportedDigestAlgorithm digestAlgorithm) throws PasswordException, Exception
	{
		SupportedDigestAlgorithm algorithm = digestAlgorithm;
		byte[] hash = data;
		// With an algorithm, the data is hashed here. Without one, the data must already be a hash
		// of the properties' digest algorithm, and that algorithm is passed to the provider.
		if (digestAlgorithm != null)
			hash = MessageDigest.getInstance(digestAlgorithm.toString()).digest(data);
		else
			algorithm = CmsSupport.digestAlgorithm(signingProperties);
		// The begin and end notifications surround only the provider call, which may ask for a
		// password.
		notifyBeginAction(1);
		byte[] signature = signingProperties.getKeyCertInfo().getPrivateProvider().signData(hash, algorithm,
				signingProperties.getKeyCertInfo(), passwordContainer);
		notifyEndAction(1);
		// The local clock at signing, not a time stamp.
		if (signingResult != null)
			signingResult.setTime(new Date());
		return signature;
	}
}
