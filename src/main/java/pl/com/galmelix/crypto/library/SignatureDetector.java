/*
 * Guesses a SignatureType from the bytes of a file, trying in turn a ZIP container, a PDF header,
 * DER-encoded CMS, XML, S/MIME headers and finally Base64 or PEM text holding CMS. The first test
 * that matches decides, and each detector parses only as far as it needs to pick a format and a
 * level. Unreadable or unmatched data gives UNDETERMINED rather than an exception.
 */
package pl.com.galmelix.crypto.library;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.TransportException;

/**
 * Tells the format of a signature file from its content.
 */
public final class SignatureDetector {

	private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XADES_NS_PREFIX = "http://uri.etsi.org/01903/";

	private SignatureDetector() {
	}

	/**
	 * Reads the resource (without the URI's fragment, which names a signature inside it) and
	 * detects its signature format.
	 */
	public static SignatureType detect(URI uri) throws TransportException, URISyntaxException {
		URI resource = uri;
		// A fragment is dropped by rebuilding the URI from its scheme and scheme-specific part, so
		// file:/d/a.xml#sig1 becomes file:/d/a.xml and only the resource itself is read.
		if (uri.getFragment() != null) {
			resource = new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null);
		}
		return detect(DataReader.readData(resource));
	}

	public static SignatureType detect(byte[] data) {
		// The ZIP test below reads the first four bytes directly, so shorter input is rejected
		// first.
		if (data == null || data.length < 4) {
			return SignatureType.UNDETERMINED;
		}
		// PK followed by bytes 3 and 4 is the ZIP local file header signature.
		if (data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
			return detectContainer(data);
		}
		// Any PDF is reported as PAdES; the file is not searched for a signature.
		if (startsWith(data, "%PDF-")) {
			return SignatureType.PAdES;
		}
		// 0x30 is the DER SEQUENCE tag. When detectCms returns null the data is not CMS
		// SignedData, and detection goes on with the text tests.
		if ((data[0] & 0xff) == 0x30) {
			SignatureType type = detectCms(data);
			if (type != null) {
				return type;
			}
		}
		// ISO-8859-1 maps each byte to one char, so the UTF-8 byte order mark shows up as the
		// three chars checked below.
		String text = new String(data, StandardCharsets.ISO_8859_1).trim();
		if (text.startsWith("\u00ef\u00bb\u00bf")) {
			text = text.substring(3).trim();
		}
		if (text.startsWith("<")) {
			return detectXml(data);
		}
		if (isMime(text)) {
			return SignatureType.SMIME;
		}
		// This is the last test. Whitespace-only text decodes to zero bytes and ends as
		// UNDETERMINED.
		byte[] decoded = decodeBase64(text);
		if (decoded != null && decoded.length > 0 && (decoded[0] & 0xff) == 0x30) {
			SignatureType type = detectCms(decoded);
			if (type != null) {
				return type;
			}
		}
		return SignatureType.UNDETERMINED;
	}

	private static boolean startsWith(byte[] data, String prefix) {
		if (data.length < prefix.length()) {
			return false;
		}
		for (int i = 0; i < prefix.length(); i++) {
			// The byte is sign-extended before it is compared with the char, so this matches only
			// prefix chars below 0x80, as in the ASCII prefix used here.
			if (data[i] != prefix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	// ASiC-S: a ZIP with META-INF/signatures*.xml (XAdES) or META-INF/signature*.p7s (CAdES).
	private static SignatureType detectContainer(byte[] data) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				String name = entry.getName().toLowerCase();
				// Only entries under META-INF, in any letter case, count. The first match in ZIP
				// order decides, and any .p7s entry there means CAdES.
				if (!name.startsWith("meta-inf/")) {
					continue;
				}
				if (name.endsWith(".p7s")) {
					return SignatureType.ASIC_S_CAdES;
				}
				if (name.contains("signature") && name.endsWith(".xml")) {
					return SignatureType.ASIC_S_XAdES;
				}
			}
		} catch (IOException e) {
			return SignatureType.UNDETERMINED;
		}
		return SignatureType.UNDETERMINED;
	}

	private static SignatureType detectCms(byte[] data) {
		try {
			ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(data));
			// Null, unlike UNDETERMINED, lets the caller go on to the text tests.
			if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
				return null;
			}
			SignedData signedData = SignedData.getInstance(contentInfo.getContent());
			// Encapsulated TSTInfo content marks a bare RFC 3161 time-stamp token.
			if (PKCSObjectIdentifiers.id_ct_TSTInfo.equals(signedData.getEncapContentInfo().getContentType())) {
				return SignatureType.TIMESTAMP_P7;
			}
			// A signature-time-stamp unsigned attribute on any signer raises the result to
			// PKCS7_T. Signers without unsigned attributes are skipped.
			Enumeration<?> signers = signedData.getSignerInfos().getObjects();
			while (signers.hasMoreElements()) {
				SignerInfo signer = SignerInfo.getInstance(signers.nextElement());
				ASN1Set unsigned = signer.getUnauthenticatedAttributes();
				if (unsigned == null) {
					continue;
				}
				for (ASN1Encodable value : unsigned.toArray()) {
					if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken
							.equals(Attribute.getInstance(value).getAttrType())) {
						return SignatureType.PKCS7_T;
					}
				}
			}
			return SignatureType.PKCS7;
		} catch (Exception e) {
			return null;
		}
	}

	// Any XML Signature goes to the XAdES verifier; the level follows the unsigned properties.
	private static SignatureType detectXml(byte[] data) {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// With DOCTYPE disallowed, any document that declares one fails to parse and gives
			// UNDETERMINED.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return SignatureType.UNDETERMINED;
		}
		// Only a Signature element in the XML-DSig namespace counts, which needs the
		// namespace-aware factory set above.
		if (document.getElementsByTagNameNS(XMLDSIG_NS, "Signature").getLength() == 0) {
			return SignatureType.UNDETERMINED;
		}
		// Levels are tested from the highest down, so a document holding both SignatureTimeStamp
		// and ArchiveTimeStamp is XAdES_A, not XAdES_T.
		if (hasXadesElement(document, "ArchiveTimeStamp")) {
			return SignatureType.XAdES_A;
		}
		if (hasXadesElement(document, "CompleteCertificateRefs")
				|| hasXadesElement(document, "CompleteRevocationRefs")) {
			return SignatureType.XAdES_C;
		}
		if (hasXadesElement(document, "SignatureTimeStamp")) {
			return SignatureType.XAdES_T;
		}
		return SignatureType.XAdES_BES;
	}

	private static boolean hasXadesElement(Document document, String localName) {
		NodeList nodes = document.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			String namespace = nodes.item(i).getNamespaceURI();
			// The prefix covers the XAdES namespace of every version under that path.
			if (namespace != null && namespace.startsWith(XADES_NS_PREFIX)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isMime(String text) {
		// The headers end at the first blank line, with CRLF or LF. With no blank line the whole
		// text is searched, and lowercasing makes the match case-insensitive.
		int end = text.indexOf("\r\n\r\n");
		if (end < 0) {
			end = text.indexOf("\n\n");
		}
		String headers = (end < 0 ? text : text.substring(0, end)).toLowerCase();
		return headers.contains("content-type:")
				&& (headers.contains("multipart/signed") || headers.contains("pkcs7-mime"));
	}

	private static byte[] decodeBase64(String text) {
		StringBuilder body = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			// PEM armour lines are dropped and the rest is joined without line breaks, since the
			// basic decoder rejects whitespace.
			if (!line.startsWith("-----")) {
				body.append(line.trim());
			}
		}
		try {
			return Base64.getDecoder().decode(body.toString());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
