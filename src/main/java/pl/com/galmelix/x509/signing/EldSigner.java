/*
 * Signs ASN.1 data as the encapsulated content of a CMS SignedData through CmsSupport, adds a
 * signature time stamp when the properties ask for it, and returns or writes the DER encoding. The
 * URI and stream variants read the bytes, wrap them in Asn1Data and delegate to the Asn1Data
 * method.
 */
package pl.com.galmelix.x509.signing;

import java.net.URI;

import org.bouncycastle.cms.CMSSignedData;

import pl.com.galmelix.asn1.Asn1Data;
import pl.com.galmelix.crypto.library.adapters.SignerAdapter;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * ELD card data: one complete DER element (given as such or read as binary) signed as the
 * encapsulated content of a CMS (CAdES-BES) SignedData.
 */
public class EldSigner extends SignerAdapter
{
	/**
	 * The DER of the SignedData (ContentInfo) of the data.
	 */
	public byte[] sign(Asn1Data data, SigningProperties properties) throws PasswordException, Exception
	{
		this.signingProperties = properties;
		// Action 1 brackets the signing and action 0 the time stamping, so listeners can report
		// each phase separately.
		notifyBeginAction(1);
		CMSSignedData signedData = CmsSupport.sign(data.getEncoded(), true, properties, passwordContainer, true);
		notifyEndAction(1);
		// Time stamping must follow signing, since the token covers the finished signature value.
		if (CmsSupport.wantsTimeStamp(properties))
		{
			notifyBeginAction(0);
			signedData = CmsSupport.addTimeStamps(signedData, properties, passwordContainer);
			notifyEndAction(0);
		}
		// The result time is when this call finished, not a time read from the signature.
		if (signingResult != null)
			signingResult.setTime(new java.util.Date());
		return CmsSupport.encode(signedData);
	}

	@Override
	public void sign(URI inputLocation, URI outputLocation, SigningProperties properties) throws PasswordException, Exception
	{
		DataWriter.writeData(outputLocation, sign(new Asn1Data(DataReader.readData(inputLocation)), properties));
	}

	@Override
	public void sign(InputData inputData, OutputData outputData, SigningProperties properties) throws PasswordException, Exception
	{
		DataWriter.writeData(outputData, sign(new Asn1Data(DataReader.readInputData(inputData)), properties));
	}
}
