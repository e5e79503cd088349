/*
 * Builds DOM documents with XmlUtils' builder, which is namespace aware and reads no external DTD
 * or schema. Every public overload wraps its input in an InputSource and funnels into the private
 * parse, and decode does the same as parse.
 */
package pl.com.galmelix.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses XML documents from bytes, streams and text into namespace aware DOM documents. */
public class XMLDecoder {

	public Document parse(InputStream in) throws XmlException {
		return parse(new InputSource(in));
	}

	public Document parse(byte[] xml) throws XmlException {
		return parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Text goes through a Reader, so an encoding declared in the document is not used to decode
	 * it.
	 */
	public Document parse(String xml) throws XmlException {
		return parse(new InputSource(new StringReader(xml)));
	}

	public Document decode(InputStream in) throws XmlException {
		return parse(in);
	}

	public Document decode(byte[] xml) throws XmlException {
		return parse(xml);
	}

	private Document parse(InputSource source) throws XmlException {
		try {
			return XmlUtils.newDocumentBuilder().parse(source);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Configuration, parsing and I/O failures all surface as XmlException with the
			// original as cause.
			throw new XmlException(e.getMessage(), e);
		}
	}
}
