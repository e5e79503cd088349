/*
 * Verifies one CMS signer given in JSS form by rebuilding it as a one-signer BouncyCastle
 * SignedData over supplied content. verify and verifyWithCertificate pick the content and delegate
 * to verifySigner, which checks the signature, then the time stamps, fills the result wrapper and,
 * unless only cryptography is wanted, checks the certificate path. Failures go through fail, which
 * sets failMessage, failCode and the wrapper; verifySigner resets both fields on entry, so they
 * describe only the latest verification.
 */
package pl.com.galmelix.x509.signing;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Selector;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.asn1.CertificateChoice;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.xml.container.AttachedData;

/**
 * Verifies one signer of a CMS (PKCS#7, CAdES) signature with BouncyCastle: the signed attributes
 * (content type, message digest) and the signature over the content, the signature time stamps,
 * and, unless only the cryptography is to be checked, the signer's certificate (CertVerifier).
 */
public class Pkcs7SignatureVerifier
{
	/**
	 * Failure codes stored by fail; certificate failures use the code carried by
	 * CertVerificationException instead.
	 */
	public static final int FAIL_SIGNATURE = 2001;
	public static final int FAIL_NO_CERTIFICATE = 2002;
	public static final int FAIL_NO_CONTENT = 2003;
	public static final int FAIL_TIMESTAMP = 2004;
	public static final int FAIL_FORMAT = 2005;

	/**
	 * Receives the signer certificate, times and failure messages when set; null turns that
	 * reporting off.
	 */
	protected VerifyingResultWrapper resultWrapper;
	protected VerifyingProperties verifyingProperties = new VerifyingProperties();
	protected IPublicProvider publicProvider = new PublicProvider();
	protected PasswordContainer passwordContainer;
	protected CertificateInfoWrapperFactory certificateInfoWrapperFactory;
	protected IAdapterActionListener actionListener;
	/**
	 * An empty message with code -1 means no failure has been recorded.
	 */
	protected String failMessage = "";
	protected int failCode = -1;

	public void addActionListener(IAdapterActionListener listener)
	{
		this.actionListener = listener;
	}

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

	public void setPublicProvider(IPublicProvider publicProvider)
	{
		this.publicProvider = publicProvider;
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
	 * Verifies the signer over the attached data, else the signed-data buffer of the verifying
	 * properties, else the content encapsulated in its SignedData.
	 */
	public boolean verify(SignerInfo signerInfo, AttachedData attachedData) throws CryptoException, PasswordException
	{
		return verifyWithCertificate(signerInfo, null, attachedData);
	}

	/**
	 * As {@link #verify(p, AttachedData)} with the given signer certificate (null: the certificate
	 * is looked up in the signer's SignedData).
	 */
	public boolean verifyWithCertificate(SignerInfo signerInfo, Certificate certificate, AttachedData attachedData)
			throws CryptoException, PasswordException
	{
		// Content is taken in order of precedence: attached data, then the properties' buffer,
		// then the encapsulated content; a detached signature with neither of the first two gives
		// null and fails with FAIL_NO_CONTENT.
		byte[] content = null;
		if (attachedData != null)
			content = attachedData.getData();
		else if (verifyingProperties != null && verifyingProperties.getSignedDataBuffer() != null)
			content = verifyingProperties.getSignedDataBuffer();
		else
			content = encapsulatedContent(signerInfo);
		return verifySigner(signerInfo, certificate, content);
	}

	/**
	 * Verifies the signer over the content.
	 */
	protected boolean verifySigner(SignerInfo signerInfo, Certificate certificate, byte[] content) throws CryptoException
	{
		failMessage = "";
		failCode = -1;
		if (content == null)
			return fail("The signed content is missing", FAIL_NO_CONTENT);
		try
		{
			// The JSS SignerInfo is encoded and parsed again so BouncyCastle can verify it.
			org.bouncycastle.asn1.cms.SignerInfo info = org.bouncycastle.asn1.cms.SignerInfo.getInstance(ASN1Primitive.fromByteArray(ASN1Util.encode(signerInfo)));
			ASN1EncodableVector certificates = new ASN1EncodableVector();
			if (certificate != null)
				certificates.add(org.bouncycastle.asn1.x509.Certificate.getInstance(certificate.getEncoded()));
			else
				addCertificates(signerInfo, certificates);
			// The rebuilt SignedData holds only this signer, its digest algorithm, the content
			// type without content and the candidate certificates; no CRLs are included.
			SignedData signedData = new SignedData(new DERSet(info.getDigestAlgorithm()),
					new ContentInfo(contentType(signerInfo), null), new BERSet(certificates), (ASN1Set) null,
					new DERSet(info));
			// Supplying the content separately makes detached and attached signatures verify the
			// same way, since BouncyCastle hashes these bytes against the message-digest
			// attribute.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content),
					new ContentInfo(CMSObjectIdentifiers.signedData, signedData));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			// The certificate is first matched on the signer identifier (issuer and serial, or key
			// identifier).
			Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches((Selector) signer.getSID());
			// A given certificate is the only one in the set, so when it does not match the
			// identifier getMatches(null) returns it and it is used anyway.
			if (matches.isEmpty() && certificate != null)
				matches = cms.getCertificates().getMatches(null);
			if (matches.isEmpty())
				return fail("The signer's certificate is missing", FAIL_NO_CERTIFICATE);
			X509CertificateHolder holder = matches.iterator().next();
			// Checks the signed attributes, including the content's message digest, and the
			// signature with the certificate's public key.
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)))
				return fail("The signature is not valid", FAIL_SIGNATURE);
			// Time stamps are checked only after the signature, since they cover the signature
			// value; their failure is already recorded by fail.
			if (!verifyTimeStamps(signer))
				return false;
			// When none was given, the matched certificate is converted to JSS form for the
			// wrapper and the path check.
			Certificate signerCertificate = certificate != null ? certificate : new Certificate(holder.getEncoded());
			if (resultWrapper != null)
			{
				resultWrapper.setSigningCertificate(signerCertificate);
				// A signing-time attribute, if present, overwrites any time stamp time set during
				// verifyTimeStamps.
				Date signingTime = signingTime(signer);
				if (signingTime != null)
					resultWrapper.setTime(signingTime);
			}
			// A failing path check throws CertVerificationException, which becomes a failure with
			// its own code below.
			if (verifyingProperties != null && !verifyingProperties.isPerformOnlyCryptoVerification())
				verifyCertificate(signerCertificate);
			return true;
		}
		catch (CertVerificationException e)
		{
			return fail(e.getMessage(), e.getCode());
		}
		catch (CryptoException e)
		{
			// CryptoExceptions reach the caller instead of becoming a false result.
			throw e;
		}
		catch (Exception e)
		{
			// Any other error, such as malformed ASN.1 or an unknown algorithm, is reported as a
			// signature failure; a null message falls back to the exception's string.
			return fail(e.getMessage() != null ? e.getMessage() : e.toString(), FAIL_SIGNATURE);
		}
	}

	/**
	 * Checks the signer's certificate (path, validity, revocation) at the verifying date.
	 */
	protected void verifyCertificate(Certificate certificate) throws CertVerificationException
	{
		// Without a verifying date the current time is used, so a result can change as
		// certificates expire or are revoked.
		Date date = verifyingProperties.getVerifyingDate() != null ? verifyingProperties.getVerifyingDate() : new Date();
		new CertVerifier(verifyingProperties, publicProvider, date, resultWrapper).verifyCertificate(certificate, true,
				CertVerifier.PURPOSE_SIGNING, verifyingProperties.getLocalStore());
	}

	/**
	 * Each signature time stamp of the signer must hold the hash of the signature value and be
	 * signed by the certificate it carries.
	 */
	protected boolean verifyTimeStamps(SignerInformation signer) throws Exception
	{
		AttributeTable unsigned = signer.getUnsignedAttributes();
		// A signer with no unsigned attributes has no time stamps and passes.
		if (unsigned == null)
			return true;
		for (Attribute attribute : unsigned.toASN1Structure().getAttributes())
		{
			if (!PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(attribute.getAttrType()))
				continue;
			// Every value of every signature-time-stamp attribute is checked; the first failing
			// one ends the check.
			for (int k = 0; k < attribute.getAttrValues().size(); k++)
			{
				TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(k)));
				// The imprint algorithm comes from the token itself, so a token whose digest
				// differs from the signature's digest still verifies.
				SupportedDigestAlgorithm digest = SupportedDigestAlgorithm.fromOid(
						new org.mozilla.jss.asn1.OBJECT_IDENTIFIER(token.getTimeStampInfo().getMessageImprintAlgOID().getId()));
				if (digest == null)
					return fail("The time stamp's digest algorithm is not supported", FAIL_TIMESTAMP);
				// For example, a SHA-256 token must carry the SHA-256 of the raw signature octets;
				// any difference means the token belongs to another signature.
				byte[] expected = java.security.MessageDigest.getInstance(digest.toString()).digest(signer.getSignature());
				if (!Arrays.equals(expected, token.getTimeStampInfo().getMessageImprintDigest()))
					return fail("The time stamp does not match the signature", FAIL_TIMESTAMP);
				// The TSA certificate must be inside the token; a token without a matching
				// certificate fails.
				Collection<X509CertificateHolder> tsa = token.getCertificates().getMatches((Selector) token.getSID());
				if (tsa.isEmpty() || !token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.iterator().next())))
					return fail("The time stamp is not valid", FAIL_TIMESTAMP);
				// With several tokens, the generation time of the last one checked remains.
				if (resultWrapper != null)
					resultWrapper.setTime(token.getTimeStampInfo().getGenTime());
			}
		}
		return true;
	}

	private static Date signingTime(SignerInformation signer)
	{
		AttributeTable signed = signer.getSignedAttributes();
		if (signed == null || signed.get(CMSAttributes.signingTime) == null)
			return null;
		// Only the first value is read; Time accepts both UTCTime and GeneralizedTime.
		return Time.getInstance(signed.get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
	}

	/** The content type of the signer's SignedData (data when it has none). */
	protected static ASN1ObjectIdentifier contentType(SignerInfo signerInfo)
	{
		if (signerInfo.getSignedData() != null && signerInfo.getSignedData().getContentInfo() != null
				&& signerInfo.getSignedData().getContentInfo().getContentType() != null)
			return new ASN1ObjectIdentifier(signerInfo.getSignedData().getContentInfo().getContentType().toDottedString());
		// When there is no SignedData or content type, id-data is assumed.
		return CMSObjectIdentifiers.data;
	}

	/** The content encapsulated in the signer's SignedData, or null for a detached signature. */
	protected static byte[] encapsulatedContent(SignerInfo signerInfo) throws CryptoException
	{
		// Without a SignedData or ContentInfo nothing is encapsulated and null is returned, which
		// leads to FAIL_NO_CONTENT.
		if (signerInfo.getSignedData() == null || signerInfo.getSignedData().getContentInfo() == null)
			return null;
		try
		{
			ASN1Value content = signerInfo.getSignedData().getContentInfo().getInterpretedContent();
			if (content == null)
				return null;
			// An OCTET STRING yields its contents without tag and length, the bytes that were
			// hashed when signing.
			if (content instanceof OCTET_STRING)
				return ((OCTET_STRING) content).toByteArray();
			if (content instanceof org.mozilla.jss.asn1.OCTET_STRING)
				return ((org.mozilla.jss.asn1.OCTET_STRING) content).toByteArray();
			if (content instanceof ANY)
				return ((ANY) content).getEncoded();
			// Other values fall back to their encoded form.
			return ASN1Util.encode(content);
		}
		catch (Exception e)
		{
			// Parse errors become FAIL_FORMAT CryptoExceptions that propagate to the caller of
			// verify, since this runs before verifySigner.
			throw new CryptoException(e.getMessage(), FAIL_FORMAT);
		}
	}

	private static void addCertificates(SignerInfo signerInfo, ASN1EncodableVector certificates) throws IOException
	{
		if (signerInfo.getSignedData() == null)
			return;
		org.mozilla.jss.asn1.SET set = signerInfo.getSignedData().getCertificates();
		for (int k = 0; k < set.size(); k++)
		{
			ASN1Value value = set.elementAt(k);
			// Only plain certificates are copied; other certificate choices are skipped.
			if (value instanceof CertificateChoice && ((CertificateChoice) value).getType() == CertificateChoice.CERTIFICATE)
				certificates.add(org.bouncycastle.asn1.x509.Certificate.getInstance(((CertificateChoice) value).getCertificate().getEncoded()));
			else if (value instanceof Certificate)
				certificates.add(org.bouncycastle.asn1.x509.Certificate.getInstance(((Certificate) value).getEncoded()));
		}
	}

	protected boolean fail(String message, int code)
	{
		// Always returns false so callers can return its result directly; the wrapper gets the
		// same message and code.
		failMessage = message;
		failCode = code;
		if (resultWrapper != null)
			resultWrapper.setFailureMessage(message, code);
		return false;
	}
}
