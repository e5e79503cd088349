package pl.com.galmelix.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * One pass of XML from a stream through a SAX filter to a stream or file.
 * Reading spools long text content out to temporary files and leaves references to them;
 * writing puts the content of the referenced files back in their place.
 */
public class ParseContext {

	/**
	 * Contexts are made only by the static entry points, one per pass.
	 */
	private ParseContext() {
	}

	XMLReader newReader() throws XmlException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Filters receive namespace URIs and local names.
			factory.setNamespaceAware(true);
			// Turns on the JAXP secure-processing limits for the parser.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException | SAXException e) {
			throw new XmlException(e.getMessage(), e);
		}
	}

	private void run(XMLFilter filter, InputStream in, Result result) throws XmlException {
		try {
			// An identity transform serialises the events the filter passes on into the result.
			TransformerFactory.newInstance().newTransformer().transform(new SAXSource(filter, new InputSource(in)), result);
		} catch (TransformerException e) {
			throw new XmlException(e.getMessage(), e);
		}
	}

	//reads XML, spooling long text content out to temporary files
	public static void copy(InputStream in, OutputStream out) throws XmlException {
		ParseContext context = new ParseContext();
		context.run(new SpoolingXmlFilter(context, context.newReader(), true), in, new StreamResult(out));
	}

	//writes XML, putting the content of referenced files back in place of the references
	public static void copyToStream(InputStream in, OutputStream out, boolean deleteAfterUse) throws XmlException {
		ParseContext context = new ParseContext();
		context.run(new IncludeHandler(context, context.newReader(), deleteAfterUse), in, new StreamResult(out));
	}

	public static void copyToFile(InputStream in, File file, boolean deleteAfterUse) throws XmlException {
		// The file is closed even when the pass fails, which can leave partial output.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			copyToStream(in, out, deleteAfterUse);
		} catch (IOException e) {
			throw new XmlException(e.getMessage(), e);
		}
	}

	/**
	 * Same as copyToStream.
	 */
	public static void write(InputStream in, OutputStream out, boolean deleteAfterUse) throws XmlException {
		copyToStream(in, out, deleteAfterUse);
	}

	/**
	 * Same as copyToFile.
	 */
	public static void writeToFile(InputStream in, File file, boolean deleteAfterUse) throws XmlException {
		copyToFile(in, file, deleteAfterUse);
	}
}
