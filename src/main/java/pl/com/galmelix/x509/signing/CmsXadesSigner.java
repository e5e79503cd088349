package pl.com.galmelix.x509.signing;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.CollectionStore;

import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * Parallel CMS (CAdES) signatures: one more signer info, over the same content, is added to an
 * existing SignedData; the signer's certificate joins its certificates.
 */
public class CmsXadesSigner extends CmsSigner
{
	/**
	 * Adds a parallel signature to the CMS signature at signatureLocation and writes the result to
	 * outputLocation. A detached signature's data is the file of the same name without the
	 * signature's extension (data.txt.p7s - data.txt).
	 */
	public void signParallel(URI signatureLocation, URI outputLocation, SigningProperties properties)
			throws PasswordException, Exception
	{
		this.signingProperties = properties;
		byte[] signature = DataReader.readData(signatureLocation);
		byte[] result = addSigner(signature, null, signatureLocation);
		DataWriter.writeData(outputLocation, result);
	}

	/**
	 * Adds a parallel signature to the CMS signature of signatureData; data is the signed content
	 * of a detached signature (null for an attached one).
	 */
	public void signParallel(InputData data, InputData signatureData, OutputData output, SigningProperties properties)
			throws PasswordException, Exception
	{
		this.signingProperties = properties;
		byte[] signature = DataReader.readInputData(signatureData);
		byte[] content = data != null ? DataReader.readInputData(data) : null;
		byte[] result = addSigner(signature, content, signatureData.getInputURI());
		DataWriter.writeData(output, result);
	}

	private byte[] addSigner(byte[] signature, byte[] content, URI signatureLocation) throws PasswordException, Exception
	{
		notifyBeginAction(1);
		// The signature is brought to DER by SignatureHelper before parsing.
		CMSSignedData existing = new CMSSignedData(pl.com.galmelix.crypto.common.utils.SignatureHelper.toDer(signature));
		// Attached means the SignedData carries its content. The new signer then also encapsulates
		// it, so the merged form stays consistent.
		boolean attached = existing.getSignedContent() != null;
		if (attached)
			content = (byte[]) existing.getSignedContent().getContent();
		else if (content == null)
			content = readDetachedData(signatureLocation);
		if (!attached)
			existing = new CMSSignedData(new CMSProcessableByteArray(content), existing.toASN1Structure());

		// Signs the same content, with a signing-time attribute.
		CMSSignedData added = CmsSupport.sign(content, attached, signingProperties, passwordContainer, true);
		if (CmsSupport.wantsTimeStamp(signingProperties))
		{
			notifyBeginAction(0);
			added = CmsSupport.addTimeStamps(added, signingProperties, passwordContainer);
			notifyEndAction(0);
		}
		notifyEndAction(1);

		// Existing signers come first and the new one is appended.
		List<SignerInformation> signers = new ArrayList<SignerInformation>(existing.getSignerInfos().getSigners());
		signers.addAll(added.getSignerInfos().getSigners());
		CMSSignedData merged = CMSSignedData.replaceSigners(existing, new SignerInformationStore(signers));

		// Certificates are deduplicated by holder equality, keeping the existing order.
		List<X509CertificateHolder> certificates = new ArrayList<X509CertificateHolder>(
				existing.getCertificates().getMatches(null));
		for (X509CertificateHolder certificate : added.getCertificates().getMatches(null))
		{
			if (!certificates.contains(certificate))
				certificates.add(certificate);
		}
		// Attribute certificates and CRLs are taken from the existing SignedData only.
		merged = CMSSignedData.replaceCertificatesAndCRLs(merged, new CollectionStore<X509CertificateHolder>(certificates),
				existing.getAttributeCertificates(), existing.getCRLs());
		if (signingResult != null)
			signingResult.setTime(new Date());
		return CmsSupport.encode(merged);
	}

	private static byte[] readDetachedData(URI signatureLocation) throws Exception
	{
		if (signatureLocation != null && signatureLocation.getPath() != null)
		{
			String path = signatureLocation.getPath();
			// The dot must be in the last path segment. For example, /a/data.txt.p7s gives
			// /a/data.txt, while /a.b/sig has no extension and leads to the exception.
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf('/'))
			{
				File data = new File(path.substring(0, dot));
				if (data.isFile())
					return DataReader.readData(data);
			}
		}
		// A detached signature whose data is neither given nor found next to it cannot be
		// countersigned.
		throw new Exception("The signed data of the detached signature is not given");
	}
}
