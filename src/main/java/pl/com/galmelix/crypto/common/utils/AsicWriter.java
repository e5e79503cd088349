package pl.com.galmelix.crypto.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.TransportException;

/**
 * Writes an ASiC-S container (ETSI EN 319 162): a ZIP whose first entry is the stored "mimetype",
 * then the signed data file and the signature under META-INF (signature.p7s for CAdES,
 * signatures.xml for XAdES).
 */
public class AsicWriter
{
	public static final String MIMETYPE_ENTRY = "mimetype";
	public static final String MIMETYPE = "application/vnd.etsi.asic-s+zip";
	public static final String META_INF = "META-INF/";
	public static final String CADES_SIGNATURE_ENTRY = "META-INF/signature.p7s";
	public static final String XADES_SIGNATURE_ENTRY = "META-INF/signatures.xml";

	/**
	 * Writes the container of the data at dataUri and its signature to containerUri.
	 */
	public static void write(byte[] signature, SignatureType signatureType, URI dataUri, URI containerUri)
			throws TransportException, IOException
	{
		byte[] data = DataReader.readData(dataUri);
		DataWriter.writeData(containerUri, build(signature, signatureType, CommonUtils.getFileNameFromURI(dataUri), data));
	}

	/**
	 * Builds the container bytes.
	 */
	public static byte[] build(byte[] signature, SignatureType signatureType, String dataName, byte[] data)
			throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		byte[] mimetype = MIMETYPE.getBytes("US-ASCII");
		ZipEntry mimetypeEntry = new ZipEntry(MIMETYPE_ENTRY);
		// The mimetype entry must be STORED and written first. For a STORED entry, ZipOutputStream
		// needs the size, compressed size and CRC before putNextEntry, otherwise it throws
		// ZipException.
		mimetypeEntry.setMethod(ZipEntry.STORED);
		mimetypeEntry.setSize(mimetype.length);
		mimetypeEntry.setCompressedSize(mimetype.length);
		CRC32 crc = new CRC32();
		crc.update(mimetype);
		mimetypeEntry.setCrc(crc.getValue());
		zip.putNextEntry(mimetypeEntry);
		zip.write(mimetype);
		zip.closeEntry();

		// dataName is used as the entry name as given. A name equal to an entry already written,
		// such as "mimetype", makes putNextEntry throw ZipException.
		zip.putNextEntry(new ZipEntry(dataName));
		zip.write(data);
		zip.closeEntry();

		zip.putNextEntry(new ZipEntry(signatureEntryName(signatureType)));
		zip.write(signature);
		zip.closeEntry();
		// close() writes the central directory, so the bytes are a complete ZIP only after this
		// call.
		zip.close();
		return out.toByteArray();
	}

	/** The entry that holds the signature of the given type. */
	public static String signatureEntryName(SignatureType signatureType)
	{
		// A null type, and any type that is not XML-based, gets the CAdES entry.
		if (signatureType != null && (signatureType.isXAdES() || signatureType.isXMLDSIG() || signatureType.isASICSXAdES()))
			return XADES_SIGNATURE_ENTRY;
		return CADES_SIGNATURE_ENTRY;
	}
}
