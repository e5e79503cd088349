package pl.com.galmelix.x509.signing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.NULL;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkcs7.IssuerAndSerialNumber;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

import pl.com.galmelix.asn1.CertIssuerSerial;
import pl.com.galmelix.asn1.CertificateChoice;
import pl.com.galmelix.asn1.CertificateRevocationList;
import pl.com.galmelix.asn1.EssCertId;
import pl.com.galmelix.asn1.GeneralNameEntry;
import pl.com.galmelix.asn1.validation.CrlValue;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;

/**
 * Certificate ids of the CMS signing-certificate attributes (ESSCertID, ESSCertIDv2 of RFC 5035),
 * CRL values and certificate thumbprints.
 */
public class CertDigestHelper
{
	/**
	 * ESSCertID of the certificate: its SHA-1 hash and its issuer and serial number.
	 */
	public static EssCertId buildCertificateEntry(Certificate certificate)
	{
		// ESSCertID (v1) always uses SHA-1, and the algorithm is not written into the structure.
		byte[] hash = digest(certificate.getEncoded(), SupportedDigestAlgorithm.SHA1);
		return new EssCertId(new OCTET_STRING(hash), buildIssuerSerial(certificate));
	}

	/**
	 * ESSCertIDv2 of the certificate with the given hash algorithm.
	 */
	public static ASN1Value buildCertificateEntryV2(Certificate certificate, SupportedDigestAlgorithm algorithm)
	{
		return createCertId(certificate, algorithm);
	}

	/**
	 * ESSCertIDv2 ::= SEQUENCE { hashAlgorithm DEFAULT sha256, certHash, issuerSerial }
	 */
	public static ASN1Value createCertId(Certificate certificate, SupportedDigestAlgorithm algorithm)
	{
		// A null algorithm means the DER default, SHA-256. This keeps the hash and the omitted
		// identifier in agreement.
		if (algorithm == null)
			algorithm = SupportedDigestAlgorithm.SHA256;
		SEQUENCE certId = new SEQUENCE();
		// the default algorithm (SHA-256) is left out (DER)
		if (algorithm != SupportedDigestAlgorithm.SHA256)
			certId.addElement(new AlgorithmIdentifier(algorithm.getOid(), new NULL()));
		// The hash covers the whole encoded certificate, so any re-encoding changes it.
		certId.addElement(new OCTET_STRING(digest(certificate.getEncoded(), algorithm)));
		certId.addElement(buildIssuerSerial(certificate));
		return certId;
	}

	public static CrlValue buildCrlValue(CertificateRevocationList crl)
	{
		return new CrlValue(crl);
	}

	/**
	 * SHA-1 thumbprint (upper-case hex) of the certificate of the signer, found in the certificates of
	 * the SignedData it belongs to; null when the certificate is not there.
	 */
	public static String getThumbprint(SignerInfo signerInfo)
	{
		Certificate certificate = findSignerCertificate(signerInfo);
		if (certificate == null)
			return null;
		return getThumbprint(certificate);
	}

	public static String getThumbprint(Certificate certificate)
	{
		byte[] hash = digest(certificate.getEncoded(), SupportedDigestAlgorithm.SHA1);
		StringBuilder sb = new StringBuilder();
		// b & 0xff removes sign extension and %02X pads each byte to two digits. A 20-byte SHA-1
		// hash gives 40 characters.
		for (byte b : hash)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	/**
	 * The certificate of the signer (by issuer and serial number) among the certificates of its SignedData.
	 */
	static Certificate findSignerCertificate(SignerInfo signerInfo)
	{
		IssuerAndSerialNumber signerId = signerInfo.getIssuerAndSerialNumber();
		// Without an issuer-and-serial id or a SignedData there is nothing to match against, so
		// the result is null.
		if (signerId == null || signerInfo.getSignedData() == null)
			return null;
		SET certificates = signerInfo.getSignedData().getCertificates();
		for (int i = 0; i < certificates.size(); i++)
		{
			ASN1Value value = certificates.elementAt(i);
			Certificate certificate = null;
			if (value instanceof CertificateChoice)
			{
				// Choices of any other type are skipped.
				if (((CertificateChoice) value).getType() == CertificateChoice.CERTIFICATE)
					certificate = ((CertificateChoice) value).getCertificate();
			}
			else if (value instanceof Certificate)
			{
				certificate = (Certificate) value;
			}
			if (certificate != null && matches(certificate, signerId))
				return certificate;
		}
		return null;
	}

	static boolean matches(Certificate certificate, IssuerAndSerialNumber signerId)
	{
		// The issuer is compared as DER bytes. Equal names in a different encoding do not match.
		return certificate.getInfo().getSerialNumber().equals(signerId.getSerialNumber())
				&& java.util.Arrays.equals(org.mozilla.jss.asn1.ASN1Util.encode(certificate.getInfo().getIssuer()),
						org.mozilla.jss.asn1.ASN1Util.encode(signerId.getIssuer()));
	}

	private static CertIssuerSerial buildIssuerSerial(Certificate certificate)
	{
		SEQUENCE generalNames = new SEQUENCE();
		// The issuer goes in as a single directoryName GeneralName, the form IssuerSerial holds.
		generalNames.addElement(new GeneralNameEntry(GeneralNameEntry.DIRECTORY_NAME, certificate.getInfo().getIssuer()));
		return new CertIssuerSerial(generalNames, certificate.getInfo().getSerialNumber());
	}

	static byte[] digest(byte[] data, SupportedDigestAlgorithm algorithm)
	{
		try
		{
			// algorithm.toString() must be a name that MessageDigest accepts.
			return MessageDigest.getInstance(algorithm.toString()).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			// A missing digest algorithm surfaces as an unchecked exception.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
