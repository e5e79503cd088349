package pl.com.galmelix.crypto.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.model.Part;

/**
 * Finds the signatures of a document: the XML signatures of an XML document, the signer infos of a
 * CMS signature (DER, or Base64/PEM text) and the signature fields of a PDF.
 */
public class SignatureHelper
{
	public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	/** SubFilter of a PDF document time stamp (RFC 3161 token over the byte range). */
	public static final String SUBFILTER_DOC_TIMESTAMP = "ETSI.RFC3161";

	/**
	 * All XML signatures of the document at the location (its fragment is ignored).
	 */
	public static Part[] getAllSignatures(URI location, boolean withNested) throws TransportException, XmlException
	{
		return getAllSignatures(DataReader.readData(withoutFragment(location)), withNested);
	}

	/**
	 * All XML signatures (ds:Signature elements) of the document in document order; the signatures
	 * nested in another signature (counter signatures) only when withNested is set.
	 */
	public static Part[] getAllSignatures(byte[] document, boolean withNested) throws XmlException
	{
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any parse failure becomes an XmlException that carries only the message, not the
			// cause.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(document));
		}
		catch (Exception e)
		{
			throw new XmlException(e.getMessage());
		}
		List<Part> parts = new ArrayList<Part>();
		// The returned list is in document order, so a counter signature comes after the signature
		// that encloses it.
		NodeList nodes = doc.getElementsByTagNameNS(XMLDSIG_NS, Part.TAG);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element) nodes.item(i);
			if (!withNested && isNested(element))
				continue;
			parts.add(Part.fromNode(element));
		}
		return parts.toArray(new Part[parts.size()]);
	}

	private static boolean isNested(Element element)
	{
		// Every ancestor is checked, not only the parent, so a signature at any depth inside
		// another signature counts as nested.
		for (Node parent = element.getParentNode(); parent != null; parent = parent.getParentNode())
		{
			if (parent.getNodeType() == Node.ELEMENT_NODE && XMLDSIG_NS.equals(parent.getNamespaceURI())
					&& Part.TAG.equals(parent.getLocalName()))
				return true;
		}
		return false;
	}

	/**
	 * The signer infos of the CMS signature at the location.
	 */
	public static SignerInfo[] getSignerInfos(URI location) throws TransportException, InvalidBERException
	{
		return getSignerInfos(DataReader.readData(withoutFragment(location)));
	}

	/**
	 * The signer infos of a CMS signature given as DER or as Base64 (with or without PEM armour).
	 * Each one knows its SignedData (p()).
	 */
	public static SignerInfo[] getSignerInfos(byte[] signature) throws InvalidBERException
	{
		SignedData signedData = decodeSignedData(signature);
		SET signerInfos = signedData.getSignerInfos();
		SignerInfo[] result = new SignerInfo[signerInfos.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (SignerInfo) signerInfos.elementAt(i);
		return result;
	}

	/**
	 * Decodes a CMS ContentInfo holding SignedData, DER or Base64 text.
	 */
	public static SignedData decodeSignedData(byte[] signature) throws InvalidBERException
	{
		byte[] der = toDer(signature);
		// A ContentInfo holding another content type fails on this cast with a ClassCastException.
		ContentInfo contentInfo = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), der);
		return (SignedData) contentInfo.getInterpretedContent();
	}

	public static byte[] toDer(byte[] signature)
	{
		// A leading 0x30, the DER SEQUENCE tag, marks binary input. Any other first byte, or empty
		// input, is read as Base64 text.
		if (signature.length > 0 && (signature[0] & 0xff) == 0x30)
			return signature;
		String text = new String(signature, java.nio.charset.StandardCharsets.US_ASCII);
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\\r?\\n"))
		{
			// PEM armour lines are dropped, and the remaining lines are joined with their
			// whitespace trimmed.
			if (line.startsWith("-----"))
				continue;
			sb.append(line.trim());
		}
		try
		{
			return Base64.getMimeDecoder().decode(sb.toString());
		}
		catch (IllegalArgumentException e)
		{
			// Text that is not Base64 is returned unchanged, so the failure surfaces in the ASN.1
			// decoding instead.
			return signature;
		}
	}

	/**
	 * The signatures of a PDF by field name, in document order. Each record holds the field name,
	 * the signing date, the byte range (offsets), the SubFilter (label), the /Contents (digest),
	 * the /Cert of an x509.rsa_sha1 signature (content), the signer infos of a CMS signature, the
	 * document time stamps made after it (attributes) and, in issuer, "PAdES_LTV" when the
	 * document has a DSS dictionary, else the SubFilter.
	 */
	public static LinkedHashMap<String, ScanRecord> getSignerInfosPAdES(URI location)
			throws TransportException, IOException
	{
		byte[] pdf = DataReader.readData(withoutFragment(location));
		LinkedHashMap<String, ScanRecord> records = new LinkedHashMap<String, ScanRecord>();
		try (PDDocument document = Loader.loadPDF(pdf))
		{
			// The DSS dictionary is looked for in the catalog only. If it is present, every record
			// of the document gets PAdES_LTV as issuer.
			boolean ltv = document.getDocumentCatalog().getCOSObject().containsKey(COSName.getPDFName("DSS"));
			List<ScanRecord> timeStamps = new ArrayList<ScanRecord>();
			PDAcroForm form = document.getDocumentCatalog().getAcroForm(null);
			// A PDF without an AcroForm gives an empty map. Leaving the try block still closes the
			// document.
			if (form == null)
				return records;
			for (PDField field : form.getFieldTree())
			{
				if (!(field instanceof PDSignatureField))
					continue;
				PDSignature signature = ((PDSignatureField) field).getSignature();
				if (signature == null)
					continue;
				ScanRecord record = new ScanRecord();
				String name = field.getFullyQualifiedName();
				record.setName(name);
				Calendar signDate = signature.getSignDate();
				if (signDate != null)
					record.setDate(signDate.getTime());
				record.setOffsets(signature.getByteRange());
				String subFilter = signature.getSubFilter();
				record.setLabel(subFilter);
				byte[] contents = signature.getContents(pdf);
				record.setDigest(contents);
				COSBase cert = signature.getCOSObject().getDictionaryObject(COSName.getPDFName("Cert"));
				if (cert instanceof COSString)
					record.setContent(((COSString) cert).getBytes());
				else if (cert instanceof COSArray && ((COSArray) cert).size() > 0
						&& ((COSArray) cert).getObject(0) instanceof COSString)
					record.setContent(((COSString) ((COSArray) cert).getObject(0)).getBytes());
				record.setIssuer(ltv ? SignatureType.PAdES_LTV.toString() : subFilter);
				// Signer infos are parsed only when no /Cert was found. Contents that cannot be
				// read give an empty array rather than an error, and a record with a /Cert keeps
				// null signers.
				if (contents != null && contents.length > 0 && record.getContent() == null)
				{
					try
					{
						record.setSigners(getSignerInfos(stripPadding(contents)));
					}
					catch (InvalidBERException | RuntimeException e)
					{
						record.setSigners(new SignerInfo[0]);
					}
				}
				// This is also true when bytes follow the range, as after a later incremental
				// update. A range that does not have four numbers gives false.
				record.setValid(isWholeDocumentOrEarlier(signature, pdf.length));
				// Document time stamps are not returned as records; they only annotate the
				// signatures they cover. A later field with the same name replaces the earlier
				// record.
				if (SUBFILTER_DOC_TIMESTAMP.equals(subFilter))
					timeStamps.add(record);
				else
					records.put(name, record);
			}
			// document time stamps cover the signatures made before them
			for (ScanRecord timeStamp : timeStamps)
			{
				for (ScanRecord record : records.values())
				{
					// A time stamp covers a signature when its byte range ends at or after the
					// signature's range. The attribute maps the time stamp's field name to its
					// /Contents.
					if (record.getOffsets() != null && timeStamp.getOffsets() != null
							&& end(record.getOffsets()) <= end(timeStamp.getOffsets()))
						record.putAttribute(timeStamp.getName(), timeStamp.getDigest());
				}
			}
		}
		return records;
	}

	private static boolean isWholeDocumentOrEarlier(PDSignature signature, int length)
	{
		int[] range = signature.getByteRange();
		return range != null && range.length == 4 && end(range) <= length;
	}

	private static int end(int[] range)
	{
		// This is the end of the second part of [off1, len1, off2, len2]: off2 + len2. For
		// example, [0, 100, 8292, 500] ends at 8792.
		return range[range.length - 2] + range[range.length - 1];
	}

	/**
	 * The /Contents of a PDF signature is padded with zeros: cut it to the DER element it holds.
	 */
	public static byte[] stripPadding(byte[] contents)
	{
		try
		{
			// Only the first DER element is kept, which drops the trailing zero padding. For
			// example, an element starting 30 82 01 00 keeps 4 + 256 = 260 bytes.
			org.bouncycastle.asn1.ASN1Primitive primitive = org.bouncycastle.asn1.ASN1Primitive.fromByteArray(
					firstElement(contents));
			return primitive.getEncoded();
		}
		catch (IOException | RuntimeException e)
		{
			// On any parse failure, the padded bytes are returned as they are.
			return contents;
		}
	}

	private static byte[] firstElement(byte[] contents) throws IOException
	{
		org.bouncycastle.asn1.ASN1InputStream in = new org.bouncycastle.asn1.ASN1InputStream(contents);
		try
		{
			// Only the first element is read, and whatever follows it is ignored.
			return in.readObject().getEncoded();
		}
		finally
		{
			in.close();
		}
	}

	static URI withoutFragment(URI location)
	{
		if (location.getFragment() == null)
			return location;
		try
		{
			// The URI is rebuilt from scheme and scheme-specific part only, which drops the
			// fragment. A URI that cannot be rebuilt is returned with its fragment.
			return new URI(location.getScheme(), location.getSchemeSpecificPart(), null);
		}
		catch (URISyntaxException e)
		{
			return location;
		}
	}
}
