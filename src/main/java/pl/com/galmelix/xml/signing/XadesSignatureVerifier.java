package pl.com.galmelix.xml.signing;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;

import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.XmlCanonicalization;
import pl.com.galmelix.crypto.library.adapters.AdapterState;
import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.dom.SignatureElement;
import pl.com.galmelix.xml.dom.SignedSignatureProperties;
import pl.com.galmelix.xml.model.CertificateElement;
import pl.com.galmelix.xml.model.Item;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.Reference;
import pl.com.galmelix.xml.model.SignedInfo;

/**
 * Verifies a XML signature (XMLDSig or XAdES): the digest of each reference (ReferenceDigester),
 * the signature value over the canonical SignedInfo with the key of the certificate in KeyInfo,
 * and, unless only the cryptography is to be checked, the certificate (CertVerifier). A verified
 * XAdES signature is raised to the form the verifying properties ask for through the update
 * service (time stamp, validation data, archive time stamp).
 */
public class XadesSignatureVerifier extends AdapterState
{
	/**
	 * Fail codes of this verifier, read through getFailCode. A certificate failure reports the
	 * code of its CertVerificationException instead, and -1 means no failure was recorded.
	 */
	public static final int FAIL_REFERENCE = 2101;
	public static final int FAIL_SIGNATURE = 2102;
	public static final int FAIL_NO_CERTIFICATE = 2103;
	public static final int FAIL_FORMAT = 2104;

	// the verifying properties of the current verification; the callers set the location of the
	// signature file on it before each signature
	public VerifyingProperties signatureContext = new VerifyingProperties();

	protected VerifyingResultWrapper resultWrapper;
	protected IPublicProvider publicProvider = new PublicProvider();
	protected XadesSigner updateService;
	protected String failMessage = "";
	protected int failCode = -1;

	public void addActionListener(IAdapterActionListener listener)
	{
		setActionListener(listener);
	}

	public String getFailMessage()
	{
		return failMessage;
	}

	public int getFailCode()
	{
		return failCode;
	}

	public void setPublicProvider(IPublicProvider publicProvider)
	{
		this.publicProvider = publicProvider;
	}

	public void setResultWrapper(VerifyingResultWrapper resultWrapper)
	{
		this.resultWrapper = resultWrapper;
	}

	public void setUpdateService(XadesSigner updateService)
	{
		this.updateService = updateService;
	}

	public void setVerifyingProperties(VerifyingProperties verifyingProperties)
	{
		this.signatureContext = verifyingProperties;
	}

	/**
	 * Verifies the signature; false (with the fail message and code set) when a digest, the
	 * signature value or the certificate does not verify.
	 */
	public boolean verify(Part signature) throws CryptoException, PasswordException, Exception
	{
		// Reset first, so that a failure left by an earlier call on the same verifier does not
		// show in this result.
		failMessage = "";
		failCode = -1;
		SignedInfo signedInfo = signature.getSignedInfo();
		if (signedInfo == null || signature.getSignatureValue() == null)
			return fail("The signature has no signed info or signature value", FAIL_FORMAT);

		// The begin and end notifications bracket only the reference digests. The finally sends
		// the end notification even when a mismatch returns early or the digester throws.
		notifyBeginAction(1);
		try
		{
			for (Reference reference : signedInfo.getReferences())
			{
				byte[] computed = ReferenceDigester.computeReferenceDigest(signature, reference, null, resultWrapper,
						signatureContext, true);
				// A missing digest value decodes to an empty array, so the reference fails as a
				// mismatch rather than with an exception.
				byte[] stored = decode(reference.getDigestValue().getValue());
				// A null computed digest counts as a mismatch.
				if (computed == null || !Arrays.equals(computed, stored))
					return fail("The digest of the reference " + reference.getUri() + " does not match", FAIL_REFERENCE);
			}
		}
		finally
		{
			notifyEndAction(1);
		}

		Certificate certificate = signerCertificate(signature);
		if (certificate == null)
			return fail("The signer's certificate is missing", FAIL_NO_CERTIFICATE);
		// The certificate's encoding is parsed again by the JCA factory to get a PublicKey that
		// java.security.Signature accepts.
		java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) CertificateFactory
				.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
		// The signature value covers SignedInfo canonicalized with the method SignedInfo itself
		// names.
		byte[] canonicalSignedInfo = XmlUtils.canonicalize(
				XmlCanonicalization.fromAlgorithm(signedInfo.getCanonicalizationMethod().getAlgorithm()),
				signedInfo.getNode());
		if (!verifyValue(signedInfo.getSignatureMethod().getAlgorithm(), x509.getPublicKey(), canonicalSignedInfo,
				decode(signature.getSignatureValue().getValue())))
			return fail("The signature value is not valid", FAIL_SIGNATURE);

		// The certificate and signing time are recorded only once the digests and the signature
		// value have verified.
		if (resultWrapper != null)
		{
			resultWrapper.setSigningCertificate(certificate);
			Date signingTime = signingTime(signature);
			if (signingTime != null)
				resultWrapper.setTime(signingTime);
		}

		// The date the certificate is checked at is the verifying date of the properties if set,
		// otherwise the current time.
		Date date = signatureContext.getVerifyingDate() != null ? signatureContext.getVerifyingDate() : new Date();
		CertVerifier verifier = new CertVerifier(signatureContext, publicProvider, date, resultWrapper);
		try
		{
			// With only the cryptography checked, the certificate is not verified here. raiseForm
			// verifies it itself when the form has to be raised.
			if (!signatureContext.isPerformOnlyCryptoVerification())
				verifier.verifyCertificate(certificate, true, CertVerifier.PURPOSE_SIGNING,
						signatureContext.getLocalStore());
			raiseForm(signature, verifier, certificate);
		}
		catch (CertVerificationException e)
		{
			return fail(e.getMessage(), e.getCode());
		}
		return true;
	}

	/**
	 * Adds to the signature what the form asked by the verifying properties holds beyond its own:
	 * the signature time stamp (T), the certificate and revocation references (C) and the archive
	 * time stamp (A).
	 */
	protected void raiseForm(Part signature, CertVerifier verifier, Certificate certificate) throws Exception
	{
		SignatureType target = signatureContext.getNewSignatureType();
		SignatureType current = signature.getSignatureType();
		// Nothing is added without an update service or a target form, or when the target is not
		// above the signature's current form.
		if (updateService == null || target == null || !target.isParentThan(current))
			return;
		if (signatureContext.isPerformOnlyCryptoVerification())
			verifier.verifyCertificate(certificate, true, CertVerifier.PURPOSE_SIGNING, signatureContext.getLocalStore());
		// The steps run in form order: time stamp, then validation data, then archive time stamp.
		// Each is taken only when the current form lacks it.
		if (!current.hasTimestamp())
			updateService.createTimeStamp(signature, verifier, signatureContext.getTimeStampingProperties(),
					signatureContext.getLocalStore());
		if (target.isParentThan(SignatureType.XAdES_T) && !current.isParentThan(SignatureType.XAdES_T))
			updateService.addValidationData(signature, verifier.getCertificateValues(), verifier.getRevocationInfos(),
					signatureContext.getTimeStampingProperties().getDigestAlgorithm());
		// The current form is not checked here: any target above C adds an archive time stamp.
		if (target.isParentThan(SignatureType.XAdES_C))
			updateService.createArchiveTimeStamp(signature, verifier, signatureContext);
	}

	// the first certificate of the KeyInfo's X509Data
	private static Certificate signerCertificate(Part signature) throws Exception
	{
		// Only the first certificate of the first KeyInfo item that has any is used, and the
		// others are ignored. Returns null when there is no KeyInfo or no certificate.
		if (signature.getKeyInfo() == null)
			return null;
		for (Item item : signature.getKeyInfo().getItems())
		{
			for (CertificateElement element : item.getCertificates())
				return new Certificate(decode(element.getValue()));
		}
		return null;
	}

	// checks the value with the JCA algorithm of the signature method: RSA, or ECDSA whose XML
	// signature value is the plain concatenation of r and s
	private static boolean verifyValue(String signatureMethod, PublicKey key, byte[] data, byte[] value)
			throws Exception
	{
		Signature verifier = null;
		// The method URI is matched against the RSA and ECDSA URIs of each supported digest.
		// Hyphens are dropped from the digest name, so a digest named SHA-256 gives SHA256withRSA.
		for (SupportedDigestAlgorithm digest : SupportedDigestAlgorithm.values())
		{
			String name = digest.toString().replace("-", "");
			if (SupportedSignatureAlgorithm.forDigestFirstKeyType(digest).equals(signatureMethod))
				verifier = Signature.getInstance(name + "withRSA");
			else if (SupportedSignatureAlgorithm.forDigestSecondKeyType(digest).equals(signatureMethod))
				verifier = Signature.getInstance(name + "withECDSAinP1363Format");
			if (verifier != null)
				break;
		}
		// An unknown signature method throws rather than returning false, so no fail code is set
		// for it.
		if (verifier == null)
			throw new CryptoException("Unsupported signature method " + signatureMethod, FAIL_FORMAT);
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(value);
	}

	// the signing time (an xsd:dateTime) of the XAdES signed properties, or null
	private static Date signingTime(Part signature) throws Exception
	{
		SignatureElement properties = KeyInfoFactory.findObject(signature);
		if (properties == null || properties.getSignedProperties() == null
				|| !(properties.getSignedProperties().getSignedSignatureProperties() instanceof SignedSignatureProperties))
			return null;
		SignedSignatureProperties signed = (SignedSignatureProperties) properties.getSignedProperties()
				.getSignedSignatureProperties();
		if (signed.getSigningTime() == null || signed.getSigningTime().getValue() == null)
			return null;
		try
		{
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(signed.getSigningTime().getValue().trim())
					.toGregorianCalendar().getTime();
		}
		catch (IllegalArgumentException e)
		{
			// not a date: the signature carries no usable signing time
			return null;
		}
	}

	private static byte[] decode(String base64)
	{
		// The MIME decoder accepts line breaks inside the Base64 text, and null decodes to an
		// empty array.
		return Base64.getMimeDecoder().decode(base64 == null ? "" : base64.trim());
	}

	/**
	 * Records the message and code here and on the result wrapper, if there is one. Always returns
	 * false, so callers can return its result directly.
	 */
	protected boolean fail(String message, int code)
	{
		failMessage = message;
		failCode = code;
		if (resultWrapper != null)
			resultWrapper.setFailureMessage(message, code);
		return false;
	}
}
