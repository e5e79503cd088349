/*
 * Models a verification result node and serializes it to XML under a tag chosen by the caller.
 * Setters fill protected child fields. encodeXML writes the result and description first. It then
 * writes the warnings, signing reason, claimed role, digest and signature algorithms, signing
 * certificate and time-stamping certificate, each only when the child is set and DataObject
 * reports no session key. The data time-stamping and archive certificates are written whenever
 * they are set, whatever the session key.
 */
package pl.com.galmelix.xml.tasks;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.details.CertificateReader;

public abstract class AbstractResultType extends AbstractXmlNode
{
	/**
	 * result and description are encoded without a null check, so both must be set before
	 * encodeXML is called or it throws a NullPointerException.
	 */
	protected Result result = null;
	protected Description description = null;
	protected WarningsList warningsList = null;
	protected SignatureAlgorithm signatureAlgorithm = null;
	protected DigestAlgorithm digestAlgorithm = null;
	protected SigningCertificate signingCertificate = null;
	protected SigningReason signingReason = null;
	protected XAdESClaimedRole xadesClaimedRole = null;
	protected TimeStampingCertificate timeStampingCertificate = null;
	protected CertificateReader dataTimeStampingCertificate = null;
	protected EArchiwumCertificate eArchiwumCertificate = null;

	public SigningReason getSigningReason()
	{
		return this.signingReason;
	}

	public void setSigningReason(SigningReason signingReason)
	{
		this.signingReason = signingReason;
	}

	public XAdESClaimedRole getXAdESClaimedRole()
	{
		return this.xadesClaimedRole;
	}

	public void setXAdESClaimedRole(XAdESClaimedRole xadesClaimedRole)
	{
		this.xadesClaimedRole = xadesClaimedRole;
	}

	public SigningCertificate getSigningCertificate()
	{
		return this.signingCertificate;
	}

	public void setSigningCertificate(SigningCertificate signingCertificate)
	{
		this.signingCertificate = signingCertificate;
	}

	public TimeStampingCertificate getTimeStampingCertificate()
	{
		return this.timeStampingCertificate;
	}

	public void setTimeStampingCertificate(TimeStampingCertificate timeStampingCertificate)
	{
		this.timeStampingCertificate = timeStampingCertificate;
	}

	public CertificateReader getDataTimeStampingCertificate()
	{
		return this.dataTimeStampingCertificate;
	}

	public void setDataTimeStampingCertificate(CertificateReader dataTimeStampingCertificate)
	{
		this.dataTimeStampingCertificate = dataTimeStampingCertificate;
	}

	public EArchiwumCertificate getEArchiwumCertificate()
	{
		return this.eArchiwumCertificate;
	}

	public void setEArchiwumCertificate(EArchiwumCertificate eArchiwumCertificate)
	{
		this.eArchiwumCertificate = eArchiwumCertificate;
	}

	public Description getDescription()
	{
		return this.description;
	}

	public void setDescription(Description description)
	{
		this.description = description;
	}

	public Result getResult()
	{
		return this.result;
	}

	public void setResult(Result result)
	{
		this.result = result;
	}

	public SignatureAlgorithm getSignatureAlgorithm()
	{
		return this.signatureAlgorithm;
	}

	public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm)
	{
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public DigestAlgorithm getDigestAlgorithm()
	{
		return this.digestAlgorithm;
	}

	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm)
	{
		this.digestAlgorithm = digestAlgorithm;
	}

	public WarningsList getWarningsList()
	{
		return this.warningsList;
	}

	public void setWarningsList(WarningsList warningsList)
	{
		this.warningsList = warningsList;
	}

	/**
	 * Each call uses its own writer and appends the children's encoded bytes in a fixed order, and
	 * that order is the element order in the output.
	 */
	public byte[] encodeXML(String nodeName, String encoding, String ident)
	{
		XmlWriter writer = new XmlWriter(encoding, ident);
		// The start tag is written before the session key is read, so it appears in both the full
		// and the reduced output.
		writer.writeStartTag(nodeName, initialized);

		String sessionKey = DataObject.getSessionKey();

		// encoding + "" gives the same text when encoding is non-null. A null encoding becomes the
		// four-letter string "null".
		writer.writeRawBytes(this.result.encodeXML(encoding + "",ident));
		writer.writeRawBytes(this.description.encodeXML(encoding + "",ident));
		if (sessionKey == null) 
			if (this.warningsList != null)
				writer.writeRawBytes(this.warningsList.encodeXML(encoding + "",ident));
		
		if (sessionKey  == null) 
			if (this.signingReason != null)
				writer.writeRawBytes(this.signingReason.encodeXML(encoding + "",ident));
		
		if (sessionKey  == null) 
			if (this.xadesClaimedRole != null)
				writer.writeRawBytes(this.xadesClaimedRole.encodeXML(encoding + "",ident));
		
		// The algorithm children are written only when the child exists and its value is non-null,
		// so an algorithm with a null value is skipped.
		if (sessionKey  == null) 
			if (this.digestAlgorithm != null)
				if (sessionKey  == null) 
					if (this.digestAlgorithm.getValue()!= null)
						writer.writeRawBytes(this.digestAlgorithm.encodeXML(encoding + "",ident));
		
		if (sessionKey  == null) 
			if (this.signatureAlgorithm != null)
				if (sessionKey  == null) 
					if (this.signatureAlgorithm.getValue()!= null)
						writer.writeRawBytes(this.signatureAlgorithm.encodeXML(encoding + "",ident));
		
		if (sessionKey  == null) 
			if (this.signingCertificate != null)
				writer.writeRawBytes(this.signingCertificate.encodeXML(encoding + "",ident));
		
		if (sessionKey  == null) 
			if (this.timeStampingCertificate != null)
				writer.writeRawBytes(this.timeStampingCertificate.encodeXML(encoding + "",ident));
		
		// These two children sit outside the session-key checks, so they also appear in the
		// reduced output.
		CertificateReader certReader = this.dataTimeStampingCertificate;
		if (certReader != null)
			writer.writeRawBytes(certReader.encodeXML(encoding + "",ident));
		if (this.eArchiwumCertificate != null)
			writer.writeRawBytes(this.eArchiwumCertificate.encodeXML(encoding + "",ident));

		// Ends the element with the same nodeName that opened it.
		writer.writeElement(nodeName);
		return writer.toByteArray();
	}
}
