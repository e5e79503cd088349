package pl.com.galmelix.crypto.common.utils.pades;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.TransportException;

/**
 * A PDF being verified: its bytes and its signature fields (Apache PDFBox).
 */
public class SignatureService
{
	private final URI location;
	private byte[] documentBytes;
	private PDDocument document;

	public SignatureService(URI location)
	{
		this.location = location;
	}

	public URI getLocation()
	{
		return location;
	}

	/**
	 * The bytes of the document (read once).
	 */
	public synchronized byte[] getDocumentBytes() throws TransportException
	{
		if (documentBytes == null)
		{
			URI file = location;
			if (location.getFragment() != null)
				file = URI.create(location.toString().substring(0, location.toString().indexOf('#')));
			documentBytes = DataReader.readData(file);
		}
		return documentBytes;
	}

	/**
	 * The document loaded by PDFBox (loaded once, closed by {@link #close()}).
	 */
	public synchronized PDDocument getDocument() throws TransportException, IOException
	{
		if (document == null)
			document = Loader.loadPDF(getDocumentBytes());
		return document;
	}

	/**
	 * The signature of the field with the given fully qualified name or, when the name is a
	 * number, the signature with that index (from 0) in document order; null when there is none.
	 */
	public PDSignature getSignature(String nameOrIndex) throws TransportException, IOException
	{
		PDAcroForm form = getDocument().getDocumentCatalog().getAcroForm(null);
		if (form == null)
			return null;
		int index = -1;
		try
		{
			// A name that parses as an integer is also tried as an index. A negative number can
			// only match by name.
			index = Integer.parseInt(nameOrIndex);
		}
		catch (NumberFormatException e)
		{
		}
		int count = 0;
		for (PDField field : form.getFieldTree())
		{
			// Fields without a signature value are not counted, so indexes run over signed fields
			// only.
			if (!(field instanceof PDSignatureField) || ((PDSignatureField) field).getSignature() == null)
				continue;
			// Name and index are tested on the same pass, so whichever field matches first in
			// document order is returned.
			if (field.getFullyQualifiedName().equals(nameOrIndex) || count == index)
				return ((PDSignatureField) field).getSignature();
			count++;
		}
		return null;
	}

	/**
	 * The bytes that the signature covers (its byte range), or null when there is no such signature.
	 */
	public byte[] getSignedContent(String nameOrIndex) throws TransportException, IOException
	{
		PDSignature signature = getSignature(nameOrIndex);
		if (signature == null)
			return null;
		return signature.getSignedContent(getDocumentBytes());
	}

	/**
	 * The signatures of the document.
	 */
	public List<PDSignature> getSignatures() throws TransportException, IOException
	{
		return getDocument().getSignatureDictionaries();
	}

	public synchronized void close()
	{
		if (document != null)
		{
			try
			{
				document.close();
			}
			catch (IOException e)
			{
				CryptoLogger.log(e.getMessage());
			}
			// document is cleared even when close fails, so the next getDocument loads it again.
			// The cached bytes are kept.
			document = null;
		}
	}
}
