/*
 * Models a reference element of the signed info. parse reads the Id, Type and URI attributes, then
 * the transform chain, digest method and digest value children by local name. serialize writes
 * them back in that fixed order under the shared signature prefix. A missing URI attribute is read
 * as an empty URI, so a parsed reference always has a non-null uri and writes a URI attribute,
 * even an empty one.
 */
package pl.com.galmelix.xml.model;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlNodeBase;
import pl.com.galmelix.xml.XmlWriter;

/**
 * A reference of the signed info: the URI of the signed data, the transforms applied to it and
 * the digest of the result.
 */
public class Reference extends XmlNodeBase {

	public static final String TAG = "Reference";
	public static final String DIGEST_VALUE = "DigestValue";
	public static final String ID = "Id";
	public static final String URI_ATTRIBUTE = "URI";
	public static final String TYPE = "Type";

	private String id = null;
	private URI uri = null;
	private String type = null;
	private TransformChain transforms = null;
	private DigestMethod digestMethod = null;
	private DigestValue digestValue = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** @return the id by which other elements point at this reference */
	public String getIdReference() {
		return id;
	}

	public URI getUri() {
		return uri;
	}

	public URI getURI() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public TransformChain getTransforms() {
		return transforms;
	}

	public void setTransforms(TransformChain transforms) {
		this.transforms = transforms;
	}

	public DigestMethod getDigestMethod() {
		return digestMethod;
	}

	public void setDigestMethod(DigestMethod digestMethod) {
		this.digestMethod = digestMethod;
	}

	public DigestValue getDigestValue() {
		return digestValue;
	}

	public void setDigestValue(DigestValue digestValue) {
		this.digestValue = digestValue;
	}

	public byte[] serialize(String indent, String encoding) {
		String name = Environment.getPrefix() + TAG;
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeIndentedText(name);
		if (id != null)
			writer.writeAttribute(ID, id);
		if (uri != null)
			writer.writeAttribute(URI_ATTRIBUTE, uri.toASCIIString());
		if (type != null)
			writer.writeAttribute(TYPE, type);
		writer.writeEndTag(valid);
		// An empty transform chain is left out entirely rather than written as an empty element.
		if (transforms != null && !transforms.getTransforms().isEmpty())
			writer.writeRawBytes(transforms.serialize(indent + "", encoding));
		if (digestMethod != null)
			writer.writeRawBytes(digestMethod.serialize(indent + "", encoding));
		if (digestValue != null)
			writer.writeRawBytes(digestValue.serializeWithNamespace(indent + "", encoding));
		writer.writeElement(name);
		return writer.toByteArray();
	}

	public static Reference parse(Node node) throws XmlException {
		// Only the local name is checked, not the namespace; a null or other node fails with the
		// tag name as its message.
		if (node == null || !TAG.equals(node.getLocalName()))
			throw new XmlException(TAG);
		Element el = (Element) node;
		Reference reference = new Reference();
		reference.setNode(node);
		if (el.hasAttribute(ID))
			reference.setId(el.getAttribute(ID));
		if (el.hasAttribute(TYPE))
			reference.setType(el.getAttribute(TYPE));
		try {
			// A URI that does not parse, for example one containing a space, fails the whole
			// reference with an XmlException that wraps the syntax error.
			reference.setUri(new URI(el.hasAttribute(URI_ATTRIBUTE) ? el.getAttribute(URI_ATTRIBUTE) : ""));
		} catch (URISyntaxException ex) {
			throw new XmlException(ex.getMessage(), ex);
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			// Text and comment nodes have no local name and are skipped. Other unknown children
			// are ignored, and a repeated child replaces the earlier one.
			if (localName == null)
				continue;
			if (localName.equals(TransformChain.TAG))
				reference.setTransforms(TransformChain.fromNode(child));
			else if (localName.equals(DigestMethod.TAG))
				reference.setDigestMethod(DigestMethod.parse(child));
			else if (localName.equals(DIGEST_VALUE))
				reference.setDigestValue(DigestValue.parse(child));
		}
		return reference;
	}
}
