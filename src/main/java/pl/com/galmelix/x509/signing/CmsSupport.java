/*
 * Builds CMS SignedData structures with BouncyCastle and adds signature time stamps to them. sign
 * assembles the signed attributes (signing-certificate-v2 from signingCertificateV2 plus the
 * default generator's attributes), signs through a ProviderContentSigner and returns the
 * SignedData. addTimeStamps then hashes each signer's signature value in timeStampAttribute,
 * fetches a token from TimeStampClient and appends it as an unsigned attribute via addAttribute.
 * Callers check wantsTimeStamp before addTimeStamps and finish with encode to get the DER bytes.
 */
package pl.com.galmelix.x509.signing;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.mozilla.jss.asn1.ASN1Util;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.TimeStampingProperties;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.x509.TimeStampClient;

/**
 * CMS (CAdES-BES) signer infos made by BouncyCastle with the key of the signing properties'
 * KeyCertInfo, and their signature time stamps (RFC 3161, through TimeStampClient).
 */
class CmsSupport
{
	/**
	 * Signs the content: signed attributes content-type, message-digest, signing-certificate-v2,
	 * and signing-time unless withSigningTime is off (PAdES keeps the time in the PDF).
	 */
	static CMSSignedData sign(byte[] content, boolean encapsulate, SigningProperties properties,
			PasswordContainer passwordContainer, boolean withSigningTime) throws Exception
	{
		KeyCertInfo keyCertInfo = properties.getKeyCertInfo();
		SupportedDigestAlgorithm digestAlgorithm = digestAlgorithm(properties);
		// The certificate is parsed again from its encoding into a BouncyCastle holder, which
		// serves both as the signer identifier source and as the certificate stored in the
		// SignedData.
		X509CertificateHolder certificate = new X509CertificateHolder(keyCertInfo.getCertDecoded().getEncoded());
		ProviderContentSigner contentSigner = new ProviderContentSigner(keyCertInfo, digestAlgorithm, passwordContainer);

		// The table starts with only the signing-certificate-v2 attribute; the default generator
		// below fills in the rest for each signature.
		Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<ASN1ObjectIdentifier, Attribute>();
		Attribute signingCertificate = signingCertificateV2(certificate, digestAlgorithm);
		attributes.put(signingCertificate.getAttrType(), signingCertificate);
		final boolean signingTime = withSigningTime;
		// The default generator adds the standard attributes the base table lacks, such as content
		// type, signing time and message digest, taking the digest from the parameters
		// BouncyCastle passes at signing time.
		final DefaultSignedAttributeTableGenerator defaults = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes));
		CMSAttributeTableGenerator signedAttributes = new CMSAttributeTableGenerator()
		{
			@Override
			@SuppressWarnings("rawtypes")
			public AttributeTable getAttributes(Map parameters)
			{
				AttributeTable table = defaults.getAttributes(parameters);
				// With signing time off, the attribute the default generator inserted is removed
				// from the table returned for this signature.
				return signingTime ? table : table.remove(CMSAttributes.signingTime);
			}
		};

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(signedAttributes).build(contentSigner, certificate));
		// Storing the signer's certificate lets a verifier find it through the signer identifier
		// without another certificate source.
		generator.addCertificate(certificate);
		try
		{
			// With encapsulate false the content is left out, giving a detached signature whose
			// verifier must supply the same bytes again.
			return generator.generate(new CMSProcessableByteArray(content), encapsulate);
		}
		catch (CMSException | RuntimeException e)
		{
			// A failure recorded by the content signer is rethrown in place of the BouncyCastle
			// wrapper, so the caller sees that original exception rather than a CMSException.
			if (contentSigner.getFailure() != null)
				throw contentSigner.getFailure();
			throw e;
		}
	}

	static SupportedDigestAlgorithm digestAlgorithm(SigningProperties properties)
	{
		// A null digest in the properties falls back to the library default.
		return properties.getDigestAlgorithm() != null ? properties.getDigestAlgorithm() : SupportedDigestAlgorithm.getDefault();
	}

	/** The signing-certificate-v2 attribute (RFC 5035) of the certificate. */
	static Attribute signingCertificateV2(X509CertificateHolder certificate, SupportedDigestAlgorithm digestAlgorithm)
			throws Exception
	{
		// The hash covers the certificate's full DER encoding and uses the signing digest, so a
		// verifier must recompute it with that same algorithm.
		byte[] hash = MessageDigest.getInstance(digestAlgorithm.toString()).digest(certificate.getEncoded());
		AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithm.getOid().toDottedString()));
		if (NISTObjectIdentifiers.id_sha256.equals(hashAlgorithm.getAlgorithm()))
			hashAlgorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		// Issuer name and serial number tie the hash to one specific certificate.
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(certificate.getIssuer())),
				certificate.getSerialNumber());
		ESSCertIDv2 certId = new ESSCertIDv2(hashAlgorithm, hash, issuerSerial);
		return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2[] { certId })));
	}

	/**
	 * Whether the properties ask for a signature time stamp: a time-stamp service is given and the
	 * signature type has a time stamp.
	 */
	static boolean wantsTimeStamp(SigningProperties properties)
	{
		// Both the time-stamping settings and a signature type with a time stamp are required; a
		// missing signature type counts as no.
		return properties.getTimeStampingProperties() != null && properties.getSignatureType() != null
				&& properties.getSignatureType().hasTimestamp();
	}

	/**
	 * Adds a signature-time-stamp token to each signer that has none.
	 */
	static CMSSignedData addTimeStamps(CMSSignedData signedData, SigningProperties properties,
			PasswordContainer passwordContainer) throws Exception
	{
		TimeStampingProperties timeStampingProperties = properties.getTimeStampingProperties();
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		for (SignerInformation signer : signedData.getSignerInfos().getSigners())
		{
			// A signer that already carries a token is passed through unchanged, so running this
			// twice does not add a second token.
			AttributeTable unsigned = signer.getUnsignedAttributes();
			if (unsigned != null && unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null)
			{
				signers.add(signer);
				continue;
			}
			// For the others, the token covers that signer's own signature value;
			// replaceUnsignedAttributes yields a new signer object.
			signers.add(SignerInformation.replaceUnsignedAttributes(signer,
					addAttribute(unsigned, timeStampAttribute(signer.getSignature(), timeStampingProperties, passwordContainer))));
		}
		// The result is a new SignedData with the signers in their original order.
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
	}

	/** The signature-time-stamp attribute over the signature value. */
	static Attribute timeStampAttribute(byte[] signatureValue, TimeStampingProperties timeStampingProperties,
			PasswordContainer passwordContainer) throws Exception
	{
		// The time-stamp digest is chosen separately from the signing digest, falling back to the
		// same default.
		SupportedDigestAlgorithm algorithm = timeStampingProperties.getDigestAlgorithm() != null
				? timeStampingProperties.getDigestAlgorithm() : SupportedDigestAlgorithm.getDefault();
		byte[] digest = MessageDigest.getInstance(algorithm.toString()).digest(signatureValue);
		org.mozilla.jss.pkcs7.ContentInfo token = new TimeStampClient(timeStampingProperties, passwordContainer)
				.requestToken(digest, algorithm);
		// The JSS token is encoded and parsed into a BouncyCastle ContentInfo so that it can be
		// the value of a BouncyCastle attribute.
		return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(org.bouncycastle.asn1.cms.ContentInfo.getInstance(ASN1Util.encode(token))));
	}

	static AttributeTable addAttribute(AttributeTable table, Attribute attribute)
	{
		// A signer with no unsigned attributes starts from an empty vector, ending with a table
		// that holds only the new attribute.
		ASN1EncodableVector vector = table != null ? table.toASN1EncodableVector() : new ASN1EncodableVector();
		vector.add(attribute);
		return new AttributeTable(vector);
	}

	/** The DER encoding of the CMS ContentInfo. */
	static byte[] encode(CMSSignedData signedData) throws IOException
	{
		// Encoding as DER gives definite lengths even where parts of the structure were built as
		// BER.
		return signedData.toASN1Structure().getEncoded("DER");
	}
}
