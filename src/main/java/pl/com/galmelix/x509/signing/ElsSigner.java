package pl.com.galmelix.x509.signing;

import java.net.URI;

import pl.com.galmelix.asn1.Asn1Sequence;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * ELS card data: the data SEQUENCE (given as such, or described in XML) signed as the content of a
 * CMS SignedData with the card's signed attributes (CmsSigner2).
 */
public class ElsSigner extends CmsSigner2
{
	/**
	 * The DER of the SignedData (ContentInfo) of the data.
	 */
	public byte[] sign(Asn1Sequence data, SigningProperties properties) throws PasswordException, Exception
	{
		return signWith(data, properties);
	}

	/**
	 * Signs the data described in the XML file at inputLocation and writes the SignedData to outputLocation.
	 */
	@Override
	public void sign(URI inputLocation, URI outputLocation, SigningProperties properties) throws PasswordException, Exception
	{
		// The output is closed in finally, even when signing throws.
		OutputData output = new OutputData(outputLocation);
		try
		{
			sign(new InputData(inputLocation), output, properties);
		}
		finally
		{
			output.closeStream();
		}
	}
}
