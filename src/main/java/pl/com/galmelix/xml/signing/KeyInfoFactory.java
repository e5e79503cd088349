/*
 * Static helpers that build the pieces of an XML signature and its qualifying properties from a
 * signing certificate, further certificates and revocation data, and that read parts of a parsed
 * signature back. Hashing and base64 encoding go through an IPublicProvider, with a new
 * PublicProvider where none is passed. Every CRL or OCSP answer is encoded through
 * encodeRevocation, so prepareRevocationData, createRevocationRefs and createRevocationValues work
 * on the same bytes. createRevocationRefs expects the encoded list from prepareRevocationData, at
 * matching positions. convertSignature turns a DER-encoded ECDSA or DSA signature into the
 * fixed-width form that XML signatures carry.
 */
package pl.com.galmelix.xml.signing;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CRLException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.mozilla.jss.pkix.cert.Certificate;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.XmlCanonicalization;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.localstore.CRLRevocationInfo;
import pl.com.galmelix.localstore.OCSPRevocationInfo;
import pl.com.galmelix.localstore.RevocationInformation;
import pl.com.galmelix.localstore.RevocationType;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.dom.Base64Value;
import pl.com.galmelix.xml.dom.CertificateEntry;
import pl.com.galmelix.xml.dom.CertificateValues;
import pl.com.galmelix.xml.dom.OcspValues;
import pl.com.galmelix.xml.dom.RevocationValues;
import pl.com.galmelix.xml.dom.SignatureElement;
import pl.com.galmelix.xml.dom.SignedProperties;
import pl.com.galmelix.xml.model.CertificateElement;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.DigestValue;
import pl.com.galmelix.xml.model.Item;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.Record;
import pl.com.galmelix.xml.model.Reference;
import pl.com.galmelix.xml.model.SignatureWrapper;
import pl.com.galmelix.xml.xades.CertificateRefs;
import pl.com.galmelix.xml.xades.RevocationRefs;

/**
 * Builds the key-info, certificate and revocation parts of XML signatures and reads the
 * qualifying properties back out of a parsed signature.
 */
public class KeyInfoFactory
{
	/**
	 * This charset turns key text into bytes before hashing and is used when serializing the
	 * signed properties.
	 */
	private static final String UTF8 = "UTF-8";

	/**
	 * No instances are made; every member is static.
	 */
	private KeyInfoFactory()
	{
	}

	// key info: the X509Data block with the signing certificate
	public static Record createKeyInfo(IPublicProvider provider, KeyCertInfo keyCertInfo) throws ProviderException
	{
		// The certificate bytes are base64 encoded by the provider. The result is one record
		// holding one data item, which holds one certificate.
		CertificateElement certificate = new CertificateElement();
		certificate.setValue(provider.binToB64(keyCertInfo.getCert()));
		Item data = new Item();
		data.getCertificates().add(certificate);
		Record keyInfo = new Record();
		keyInfo.getItems().add(data);
		return keyInfo;
	}

	public static Record createKeyInfo(KeyCertInfo keyCertInfo) throws ProviderException
	{
		return createKeyInfo(new PublicProvider(), keyCertInfo);
	}

	// a key for a node without an id: the digest of its key info (or of the whole node)
	public static String create(Node node)
	{
		// Hashes the text of the first direct child named KEY_INFO, or the node's whole text when
		// there is no such child. Text content drops markup, so nodes that differ only in tags or
		// attributes get the same key.
		Node keyInfo = findChild(node, Part.KEY_INFO);
		String text = (keyInfo != null ? keyInfo : node).getTextContent();
		try
		{
			// The key is SHA-1 over the UTF-8 text, base64 encoded, so 20 digest bytes give a
			// 28-character string.
			MessageDigest md = MessageDigest.getInstance(SupportedDigestAlgorithm.SHA1.toString());
			return Base64.getEncoder().encodeToString(md.digest((text == null ? "" : text).getBytes(UTF8)));
		}
		catch (Exception e)
		{
			// If the digest or charset is unavailable, the key is the text's hashCode in decimal,
			// a different format from the normal case. Null text gives "0".
			return String.valueOf(text == null ? 0 : text.hashCode());
		}
	}

	// ECDSA / DSA: DER SEQUENCE { r, s } to the r || s form that XML signatures carry, each value
	// as long as the group order of the certificate's key
	public static byte[] convertSignature(byte[] signature, byte[] certificate) throws CertificateException
	{
		// The signature must be a SEQUENCE whose first two elements are the INTEGERs r and s.
		// Anything else makes these getInstance calls throw a runtime exception rather than
		// CertificateException.
		ASN1Sequence seq = ASN1Sequence.getInstance(signature);
		BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
		BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		PublicKey key = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
		// The certificate key must be EC or DSA; any other key type fails this cast with
		// ClassCastException.
		BigInteger order = key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getOrder()
				: ((DSAPublicKey) key).getParams().getQ();
		// The group order's size in whole bytes: a 256-bit order gives 32 and a 521-bit order
		// gives (521+7)/8 = 66, so the output is 64 or 132 bytes.
		int length = (order.bitLength() + 7) / 8;
		byte[] out = new byte[length * 2];
		byte[] rb = unsigned(r);
		byte[] sb = unsigned(s);
		// Each value is right-aligned in its half, with zeros padded on the left. With a length of
		// 32 and a 31-byte r, r starts at offset 1, and s fills the tail of the second half. A
		// value longer than length makes arraycopy throw.
		System.arraycopy(rb, 0, out, length - rb.length, rb.length);
		System.arraycopy(sb, 0, out, out.length - sb.length, sb.length);
		return out;
	}

	// the SigningCertificate entry: digest of the certificate, its issuer and serial number
	public static CertificateEntry createCertificateEntry(KeyCertInfo keyCertInfo, IPublicProvider provider, SupportedDigestAlgorithm digestAlgorithm) throws Exception
	{
		CertificateEntry entry = new CertificateEntry();
		DigestMethod method = new DigestMethod();
		method.setAlgorithm(digestAlgorithm.getUri());
		entry.setDigestMethod(method);
		DigestValue value = new DigestValue();
		// The digest covers the raw certificate bytes and is computed and base64 encoded by the
		// given provider.
		value.setValue(provider.binToB64(provider.hashMessage(keyCertInfo.getCert(), digestAlgorithm)));
		entry.setDigestValue(value);
		entry.setIssuerName(keyCertInfo.getIssuerName().getRFC2253());
		// The serial's bytes are read back as an unsigned number and written in decimal. A value
		// whose two's-complement form is the single byte 0x80 therefore comes out as 128.
		entry.setSerialNumber(new BigInteger(1, keyCertInfo.getCertDecoded().getInfo().getSerialNumber().toByteArray()).toString());
		return entry;
	}

	// the digest of the serialized signed properties: what the result wrapper keeps as signed attributes
	public static byte[] createSignedAttributes(SignedProperties properties, SupportedDigestAlgorithm digestAlgorithm, IPublicProvider provider) throws FileNotFoundException, ProviderException
	{
		// Without properties the result is null, not an empty array.
		if (properties == null)
			return null;
		// The digest depends on this exact byte form: two empty string arguments and UTF-8.
		byte[] serialized = properties.serialize("", "", UTF8);
		// A given provider does the hashing. Without one, the platform MessageDigest is looked up
		// by the algorithm's toString name, and an unknown name becomes a ProviderException.
		if (provider != null)
			return provider.hashMessage(serialized, digestAlgorithm);
		try
		{
			return MessageDigest.getInstance(digestAlgorithm.toString()).digest(serialized);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ProviderException(e.getMessage());
		}
	}

	// the qualifying properties of a signature: the first of its objects that holds them
	public static SignatureElement findObject(Part part)
	{
		// Returns null for a missing part, a part without an object list, or a part with no object
		// holding qualifying properties. When several objects hold them, the first in list order
		// wins.
		if (part == null || part.getObjects() == null)
			return null;
		for (SignatureWrapper object : part.getObjects())
		{
			if (object.getQualifyingProperties() != null)
				return object.getQualifyingProperties();
		}
		return null;
	}

	// CompleteCertificateRefs over the given certificates
	public static CertificateRefs createCertificateRefs(List<Certificate> certificates, SupportedDigestAlgorithm digestAlgorithm) throws ProviderException
	{
		PublicProvider provider = new PublicProvider();
		CertificateRefs refs = new CertificateRefs();
		// A null list gives empty refs, not null.
		if (certificates == null)
			return refs;
		for (Certificate certificate : certificates)
		{
			String issuer;
			try
			{
				// A failure reading the issuer is rethrown as a ProviderException carrying only
				// the message.
				issuer = certificate.getInfo().getIssuer().getRFC2253();
			}
			catch (Exception e)
			{
				throw new ProviderException(e.getMessage());
			}
			// Each entry pairs the algorithm URI with the base64 digest of the encoded
			// certificate, plus the issuer in RFC 2253 form and the serial as an unsigned decimal,
			// in input order.
			String digest = provider.binToB64(provider.hashMessage(certificate.getEncoded(), digestAlgorithm));
			String serial = new BigInteger(1, certificate.getInfo().getSerialNumber().toByteArray()).toString();
			refs.getCerts().add(new CertificateRefs.Cert(digestAlgorithm.getUri(), digest, issuer, serial));
		}
		return refs;
	}

	// the encoded CRLs and OCSP answers, in the order of the revocation information
	public static List<byte[]> prepareRevocationData(List<RevocationInformation> revocationInfos) throws CRLException
	{
		List<byte[]> data = new ArrayList<byte[]>();
		if (revocationInfos == null)
			return data;
		for (RevocationInformation info : revocationInfos)
			data.add(encodeRevocation(info));
		return data;
	}

	// CompleteRevocationRefs: a digest for each CRL or OCSP answer
	public static RevocationRefs createRevocationRefs(List<RevocationInformation> revocationInfos, List<byte[]> encoded, SupportedDigestAlgorithm digestAlgorithm) throws ProviderException
	{
		PublicProvider provider = new PublicProvider();
		RevocationRefs refs = new RevocationRefs();
		if (revocationInfos == null)
			return refs;
		// Entries are paired by position and the loop stops at the shorter list, so extra items in
		// either list get no reference.
		for (int i = 0; i < revocationInfos.size() && i < encoded.size(); i++)
		{
			// Every type other than OCSP is written as a CRL reference.
			boolean ocsp = revocationInfos.get(i).getRevocationType() == RevocationType.OCSP;
			String digest = provider.binToB64(provider.hashMessage(encoded.get(i), digestAlgorithm));
			refs.getRefs().add(new RevocationRefs.Ref(ocsp, digestAlgorithm.getUri(), digest));
		}
		return refs;
	}

	// CertificateValues with the base64 certificates
	public static CertificateValues createCertificateValues(List<Certificate> certificates) throws ProviderException
	{
		PublicProvider provider = new PublicProvider();
		CertificateValues values = new CertificateValues();
		// The certificate list is always set, and is empty when certificates is null.
		ArrayList<Base64Value> list = new ArrayList<Base64Value>();
		if (certificates != null)
		{
			for (Certificate certificate : certificates)
			{
				Base64Value value = new Base64Value();
				value.setValue(provider.binToB64(certificate.getEncoded()));
				list.add(value);
			}
		}
		values.setCertificates(list);
		return values;
	}

	// RevocationValues: the CRLs and the OCSP answers, base64 encoded
	@SuppressWarnings("rawtypes")
	public static RevocationValues createRevocationValues(List revocationInfos) throws ProviderException, CRLException
	{
		PublicProvider provider = new PublicProvider();
		RevocationValues values = new RevocationValues();
		ArrayList<Base64Value> crls = new ArrayList<Base64Value>();
		ArrayList<Base64Value> ocsps = new ArrayList<Base64Value>();
		if (revocationInfos != null)
		{
			for (Object o : revocationInfos)
			{
				// The list is raw, so each element must be a RevocationInformation or the cast
				// throws.
				RevocationInformation info = (RevocationInformation) o;
				Base64Value value = new Base64Value();
				value.setValue(provider.binToB64(encodeRevocation(info)));
				// OCSP answers go to one list, and everything else counts as a CRL.
				if (info.getRevocationType() == RevocationType.OCSP)
					ocsps.add(value);
				else
					crls.add(value);
			}
		}
		// The CRL list is always set, even when empty. The OCSP wrapper is attached only when
		// there is at least one answer.
		values.setCrlValues(crls);
		if (!ocsps.isEmpty())
		{
			OcspValues ocspValues = new OcspValues();
			ocspValues.setValues(ocsps);
			values.setOcspValues(ocspValues);
		}
		return values;
	}

	// canonical form of the SignatureValue element
	public static String getCanonicalSignatureValue(Part part, XmlCanonicalization canonicalization) throws XmlException
	{
		// Returns an empty string, not null, when there is no SignatureValue element; part itself
		// must not be null.
		if (part.getSignatureValue() == null || part.getSignatureValue().getElement() == null)
			return "";
		return XmlUtils.canonicalizeToString(canonicalization, part.getSignatureValue().getElement());
	}

	// canonical form of the CertificateValues of the unsigned properties
	public static String getCanonicalCertificateValues(Part part, XmlCanonicalization canonicalization) throws XmlException
	{
		SignatureElement properties = findObject(part);
		// Each link of the chain is checked in turn, and any missing link gives an empty string.
		if (properties == null || properties.getUnsignedProperties() == null
				|| properties.getUnsignedProperties().getProperties() == null
				|| properties.getUnsignedProperties().getProperties().getCertificateValues() == null
				|| properties.getUnsignedProperties().getProperties().getCertificateValues().getNode() == null)
			return "";
		return XmlUtils.canonicalizeToString(canonicalization,
				properties.getUnsignedProperties().getProperties().getCertificateValues().getNode());
	}

	// feeds the referenced data of every reference of the signed info into the digest
	public static void digestReferences(Part part, VerifyingProperties properties, MessageDigest digest) throws Exception
	{
		// All references feed one running digest, so the signed-info order of the references
		// determines the result.
		for (Reference reference : part.getSignedInfo().getReferences())
		{
			ReferenceDigester.feedReferenceDigest(digest, part, reference, null, null, properties);
		}
	}

	public static SignatureElement parseSignature(Part part)
	{
		// Same result as findObject.
		return findObject(part);
	}

	// trace of the digest computed for a reference
	public static void record(String name, byte[] digest)
	{
		// A null digest logs the name alone; otherwise the log line is the name, a space and the
		// base64 digest.
		if (digest == null)
			record(name);
		else
			CryptoLogger.log(name + " " + Base64.getEncoder().encodeToString(digest));
	}

	public static void record(String name)
	{
		CryptoLogger.log(name);
	}

	private static byte[] encodeRevocation(RevocationInformation info) throws CRLException
	{
		try
		{
			// The object's class must match its type: OCSPRevocationInfo for OCSP,
			// CRLRevocationInfo for everything else, or the cast throws. An IOException from
			// encoding becomes a CRLException, even for OCSP answers.
			if (info.getRevocationType() == RevocationType.OCSP)
				return ((OCSPRevocationInfo) info).getEncodedResponse();
			return ((CRLRevocationInfo) info).getCrlUsedToVerify().getEncoded();
		}
		catch (IOException e)
		{
			throw new CRLException(e.getMessage());
		}
	}

	private static Node findChild(Node node, String localName)
	{
		// A null node gives null. Only direct children are searched, by local name regardless of
		// namespace, and the first match wins.
		if (node == null)
			return null;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (localName.equals(children.item(i).getLocalName()))
				return children.item(i);
		}
		return null;
	}

	private static byte[] unsigned(BigInteger value)
	{
		// toByteArray adds a leading zero byte to a positive value whose top bit is set: 255 gives
		// {0x00, 0xFF}, which is returned as {0xFF}. Zero's single {0x00} is kept.
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0)
		{
			byte[] out = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, out, 0, out.length);
			return out;
		}
		return bytes;
	}
}
