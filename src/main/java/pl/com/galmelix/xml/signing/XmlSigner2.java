package pl.com.galmelix.xml.signing;

import java.net.URI;

import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.crypto.provider.toolkit.TokenSession;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * XML signer bound to a PKCS#11 token: signs a certificate request with the key that the
 * signing properties' certificate names on the token.
 */
public class XmlSigner2 extends XmlSigner
{
	private final TokenDescription tokenDescription;

	public XmlSigner2(TokenDescription tokenDescription)
	{
		this.tokenDescription = tokenDescription;
	}

	@Override
	public void sign(InputData fromData, OutputData toData, SigningProperties properties) throws PasswordException, Exception
	{
		// The key has to be bound before the inherited sign runs, so that signing uses the token's
		// provider.
		bindToToken(properties.getKeyCertInfo());
		super.sign(fromData, toData, properties);
	}

	@Override
	public void sign(URI fromURI, URI toURI, SigningProperties properties) throws PasswordException, Exception
	{
		bindToToken(properties.getKeyCertInfo());
		super.sign(fromURI, toURI, properties);
	}

	/**
	 * Points the certificate's key at the token: its slot, and the provider of the session open on it,
	 * which finds the key pair of the certificate's public key.
	 */
	private void bindToToken(KeyCertInfo keyCertInfo) throws ProviderException
	{
		// A token with no session, or with a session without a provider, is rejected before the
		// key information is touched.
		TokenSession session = tokenDescription.getSession();
		if (session == null || session.getProvider() == null)
			throw new ProviderException("The token " + tokenDescription.getTokenLabel() + " is not open");
		// This changes the KeyCertInfo of the passed properties, and it stays bound to this token
		// after the call.
		keyCertInfo.setSlotID(tokenDescription.getSlotId());
		keyCertInfo.setModuleSerialNumber(tokenDescription.getModuleSerialNumber());
		keyCertInfo.setPrivateProvider(session.getProvider());
	}
}
