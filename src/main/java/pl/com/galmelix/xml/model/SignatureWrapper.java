/*
 * Models an object element of a signature in one of two modes. parse reads the Id, MimeType and
 * Encoding attributes, then either hands a qualifying properties child to the DOM signature
 * element class or collects everything else as bytes. serialize writes the qualifying properties
 * when present and the raw bytes otherwise, so the two never appear together. setSignatureElement
 * also registers this object with the properties it is given.
 */
package pl.com.galmelix.xml.model;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.XmlWriter;

/**
 * An object of a signature: either data (with its id, MIME type and encoding) or the XAdES
 * qualifying properties.
 */
public class SignatureWrapper extends SignatureObject {

	public static final String TAG = "Object";
	public static final String ID = "Id";
	public static final String MIME_TYPE = "MimeType";
	public static final String ENCODING = "Encoding";

	private String id = null;
	private String mimeType = null;
	private String encoding = null;
	/**
	 * Holds the content of a data object as bytes; parse leaves it null when qualifying properties
	 * were found.
	 */
	private byte[] data = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormat() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** @return the content of the object as it stands in the element */
	public byte[] getData() {
		return data;
	}

	public void setContent(byte[] content) {
		this.data = content;
	}

	public pl.com.galmelix.xml.dom.SignatureElement getSignature() {
		return qualifyingProperties;
	}

	public void setSignatureElement(pl.com.galmelix.xml.dom.SignatureElement element) {
		this.qualifyingProperties = element;
		// A null element just clears the properties, with no registration.
		if (element != null)
			element.setObject(this);
	}

	public void setElement(pl.com.galmelix.xml.dom.SignatureElement element) {
		setSignatureElement(element);
	}

	public byte[] serialize(String indent, String encodingName) {
		String name = Environment.getPrefix() + TAG;
		XmlWriter writer = new XmlWriter(indent, encodingName);
		writer.writeIndentedText(name);
		if (id != null)
			writer.writeAttribute(ID, id);
		if (mimeType != null)
			writer.writeAttribute(MIME_TYPE, mimeType);
		if (encoding != null)
			writer.writeAttribute(ENCODING, encoding);
		writer.writeEndTag(valid);
		if (qualifyingProperties != null)
			writer.writeRawBytes(qualifyingProperties.serialize(qualifyingProperties.getPrefix(), indent + "", encodingName));
		else if (data != null)
			writer.writeRawBytes(data);
		writer.writeElement(name);
		return writer.toByteArray();
	}

	public static SignatureWrapper parse(Node node) throws XmlException {
		if (node == null || !TAG.equals(node.getLocalName()))
			throw new XmlException(TAG);
		Element el = (Element) node;
		SignatureWrapper wrapper = new SignatureWrapper();
		wrapper.setNode(node);
		if (el.hasAttribute(ID))
			wrapper.setId(el.getAttribute(ID));
		if (el.hasAttribute(MIME_TYPE))
			wrapper.setMimeType(el.getAttribute(MIME_TYPE));
		if (el.hasAttribute(ENCODING))
			wrapper.setEncoding(el.getAttribute(ENCODING));
		// Content is built from direct children only, in document order. Elements other than
		// qualifying properties are canonicalized without comments, while text and CDATA are
		// appended as UTF-8, so indentation between elements is kept. Comments and processing
		// instructions are dropped.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (QUALIFYING_PROPERTIES.equals(child.getLocalName())) {
					try {
						wrapper.setSignatureElement(pl.com.galmelix.xml.dom.SignatureElement.fromNode(child));
					} catch (Exception ex) {
						// An XmlException passes through unchanged; any other exception raised
						// while reading the properties is wrapped with its message.
						throw ex instanceof XmlException ? (XmlException) ex : new XmlException(ex.getMessage(), ex);
					}
				} else {
					content.writeBytes(XmlUtils.canonicalize(CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, child));
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				content.writeBytes(child.getNodeValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Once qualifying properties are found, the collected bytes are discarded and data stays
		// null, even if other content stood beside them.
		if (wrapper.getSignature() == null)
			wrapper.setContent(content.toByteArray());
		return wrapper;
	}
}
