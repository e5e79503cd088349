package pl.com.galmelix.xml.signing;

import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;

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
}
