package pl.com.galmelix.xml.node;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * XML node pointing at the signature that a document belongs to: its URI and its MIME type.
 */
public class Info extends AbstractXmlNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	/**
	 * URI attribute.
	 */
	private URI uri = null;

	/**
	 * MIME type attribute.
	 */
	private String mimeType = null;

	/**
	 * @return uri
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * Builds the info element from its DOM representation.
	 *
	 * @param node the DOM node
	 * @return the parsed element
	 */
	public static Info parse(final Node node) throws XmlException {
		Info info = new Info();
		info.setNode(node);
		// The node must be an element, because DOM gives no attribute map for other node types.
		NamedNodeMap attributes = node.getAttributes();
		Node uri = attributes.getNamedItem(names[0]);
		if (uri != null) {
			try {
				// A malformed URI is reported as an XmlException, with the syntax error kept as
				// its cause.
				info.uri = new URI(uri.getNodeValue());
			} catch (URISyntaxException e) {
				throw new XmlException(e.getMessage(), e);
			}
		}
		Node mimeType = attributes.getNamedItem(names[1]);
		if (mimeType != null) {
			// Kept exactly as written; an absent attribute leaves the field null.
			info.mimeType = mimeType.getNodeValue();
		}
		return info;
	}
}
