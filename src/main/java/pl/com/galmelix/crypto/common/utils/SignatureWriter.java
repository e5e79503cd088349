package pl.com.galmelix.crypto.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.pkcs7.SignerInfo;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.container.AttachedData;
import pl.com.galmelix.xml.model.Part;

/**
 * Writes and reads ASiC-S containers: the signed data file and the CAdES (META-INF/*.p7s) or
 * XAdES (META-INF/*signatures*.xml) signature beside it.
 */
public class SignatureWriter
{
	/**
	 * Writes the ASiC-S container of the data at dataUri with the signature to containerUri.
	 */
	public static void writeAsic(byte[] signature, SignatureType signatureType, URI dataUri, URI containerUri)
			throws TransportException, IOException
	{
		AsicWriter.write(signature, signatureType, dataUri, containerUri);
	}

	/**
	 * The signer infos of the CAdES signature of the container. dataPath, when given, names the
	 * signature entry to read; otherwise the first META-INF/*.p7s is read.
	 */
	public static List<SignerInfo> readSignerInfos(URI container, String dataPath)
			throws TransportException, IOException, InvalidBERException
	{
		Map<String, byte[]> entries = readEntries(container);
		byte[] signature = null;
		// dataPath is matched with any leading slash removed, and only when it lies under
		// META-INF/. A data entry is therefore never taken as the signature.
		if (dataPath != null && entries.containsKey(stripSlash(dataPath))
				&& stripSlash(dataPath).startsWith(AsicWriter.META_INF))
			signature = entries.get(stripSlash(dataPath));
		for (Map.Entry<String, byte[]> entry : entries.entrySet())
		{
			// Otherwise, the first .p7s under META-INF in ZIP order is used. The extension is
			// matched without regard to case, and a container with no such entry gives an empty
			// list.
			if (signature == null && entry.getKey().startsWith(AsicWriter.META_INF)
					&& entry.getKey().toLowerCase().endsWith(".p7s"))
				signature = entry.getValue();
		}
		List<SignerInfo> result = new ArrayList<SignerInfo>();
		if (signature != null)
			result.addAll(Arrays.asList(SignatureHelper.getSignerInfos(signature)));
		return result;
	}

	/**
	 * The signed data file of the container: the entry named dataPath or, when that is not
	 * there, the only entry outside META-INF beside the mimetype. Null when there is none.
	 */
	public static AttachedData readAttachedData(URI container, String dataPath) throws TransportException, IOException
	{
		Map<String, byte[]> entries = readEntries(container);
		if (dataPath != null && entries.containsKey(stripSlash(dataPath))
				&& !stripSlash(dataPath).startsWith(AsicWriter.META_INF))
			return new AttachedData(stripSlash(dataPath), entries.get(stripSlash(dataPath)));
		for (Map.Entry<String, byte[]> entry : entries.entrySet())
		{
			String name = entry.getKey();
			// Directory entries are skipped. The first match in ZIP order wins, so any further
			// data files are ignored.
			if (!name.equals(AsicWriter.MIMETYPE_ENTRY) && !name.startsWith(AsicWriter.META_INF) && !name.endsWith("/"))
				return new AttachedData(name, entry.getValue());
		}
		return null;
	}

	/**
	 * The XAdES signatures of the container (META-INF entries whose name holds "signatures" and
	 * ends with .xml).
	 */
	public static Part[] readSignatures(URI container, boolean withNested)
			throws TransportException, IOException, XmlException
	{
		Map<String, byte[]> entries = readEntries(container);
		List<Part> parts = new ArrayList<Part>();
		for (Map.Entry<String, byte[]> entry : entries.entrySet())
		{
			String name = entry.getKey();
			// The name test ignores case, so "META-INF/Signatures001.xml" also matches. Each
			// matching entry is parsed as its own XML document.
			if (name.startsWith(AsicWriter.META_INF) && name.toLowerCase().endsWith(".xml")
					&& name.toLowerCase().contains("signatures"))
				parts.addAll(Arrays.asList(SignatureHelper.getAllSignatures(entry.getValue(), withNested)));
		}
		return parts.toArray(new Part[parts.size()]);
	}

	/**
	 * The entries of the ZIP at the location (its fragment is ignored), by name in ZIP order.
	 */
	public static LinkedHashMap<String, byte[]> readEntries(URI container) throws TransportException, IOException
	{
		byte[] zip = DataReader.readData(SignatureHelper.withoutFragment(container));
		LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try
		{
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			// The whole ZIP and every entry are held in memory. A repeated entry name keeps its
			// first position but the last content.
			while ((entry = in.getNextEntry()) != null)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n;
				// read returns -1 at the end of the current entry, and getNextEntry then moves on
				// to the next one.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				entries.put(entry.getName(), out.toByteArray());
			}
		}
		finally
		{
			in.close();
		}
		return entries;
	}

	private static String stripSlash(String path)
	{
		return path.startsWith("/") ? path.substring(1) : path;
	}
}
