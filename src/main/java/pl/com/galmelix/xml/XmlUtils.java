package pl.com.galmelix.xml;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;

/** DOM helpers for references: parsing, copying, finding elements by Id, canonicalizing and digesting nodes. */
public class XmlUtils {

	//namespace aware, non-validating builder that reads no external DTD or schema
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// A new factory and builder per call, so no builder is ever shared between threads.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getLocalName returns null for elements, and every archive
		// reader would skip them.
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// Entity references stay in the tree as nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Empty access lists allow no protocol, so a reference to an external DTD or schema fails
		// the parse instead of being fetched.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return factory.newDocumentBuilder();
	}

	/**
	 * Any parse failure surfaces as an XmlException.
	 */
	public static Document parse(byte[] xml) throws XmlException {
		return new XMLDecoder().parse(xml);
	}

	//a deep copy of the document, so that transforms can change it while the original stays as it is
	public static Document copyDocument(Document document) throws ParserConfigurationException {
		Document copy = newDocumentBuilder().newDocument();
		NodeList children = document.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// The doctype is left out because importNode cannot import a DocumentType node.
			if (children.item(i).getNodeType() != Node.DOCUMENT_TYPE_NODE) {
				copy.appendChild(copy.importNode(children.item(i), true));
			}
		}
		return copy;
	}

	//the first element, in document order, with the local name, in any namespace
	public static Element findElementByLocalName(String localName, Document document) {
		// The wildcard matches every namespace; null is returned when no element has the name.
		NodeList elements = document.getElementsByTagNameNS("*", localName);
		return elements.getLength() > 0 ? (Element) elements.item(0) : null;
	}

	//the element whose attribute of ID type has the value, else the element XmlHelper finds by its Id attribute
	public static Element getElementById(String id, Document document) {
		// A null id or document gives null.
		if (id == null || document == null) {
			return null;
		}
		// Only attributes of ID type, declared in a DTD or marked with setIdAttribute, are seen
		// here; a plain Id attribute needs the fallback below.
		Element element = document.getElementById(id);
		if (element == null) {
			Node node = XmlHelper.findNodeInDocument(id, document);
			// The fallback result is used only when it is an Element.
			element = node instanceof Element ? (Element) node : null;
		}
		return element;
	}

	//marks the attribute holding the id as of ID type, so that the DOM and transforms find the element by it
	public static void registerId(String id, Document document) {
		Element element = getElementById(id, document);
		// Nothing is registered when no element carries the id.
		if (element == null) {
			return;
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			// The first attribute whose value equals the id is marked, whatever its name; later
			// attributes are not checked.
			if (id.equals(attributes.item(i).getNodeValue())) {
				element.setIdAttributeNode((Attr) attributes.item(i), true);
				return;
			}
		}
	}

	//the node a reference URI points to: "" the whole document, "#id" the element with the Id, other URIs the node itself
	public static Node resolveNode(Node node, URI uri) {
		// A Document has no owner document, so it stands for itself.
		Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
		// A null or empty URI means the whole document.
		if (uri == null || uri.toString().isEmpty()) {
			return document != null ? document : node;
		}
		// For example, "#a1" gives the element whose Id is "a1"; an unknown id, or a URI without a
		// fragment, gives back the node itself.
		if (uri.getFragment() != null) {
			Element element = getElementById(uri.getFragment(), document);
			if (element != null) {
				return element;
			}
		}
		return node;
	}

	public static Canonicalizer getCanonicalizer(CanonicalizationAlgorithm algorithm) throws XMLSecurityException {
		// Init registers the algorithms; getInstance fails for a URI that is not registered.
		if (!Init.isInitialized()) {
			Init.init();
		}
		return Canonicalizer.getInstance(algorithm.getURI());
	}

	public static byte[] canonicalize(CanonicalizationAlgorithm algorithm, Node node) throws XmlException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Only the subtree of the node is canonicalized, not the whole document.
			getCanonicalizer(algorithm).canonicalizeSubtree(node, out);
		} catch (XMLSecurityException e) {
			throw new XmlException(e.getMessage(), e);
		}
		return out.toByteArray();
	}

	//canonical XML is always UTF-8
	public static String canonicalizeToString(CanonicalizationAlgorithm algorithm, Node node) throws XmlException {
		return new String(canonicalize(algorithm, node), StandardCharsets.UTF_8);
	}

	public static byte[] digest(CanonicalizationAlgorithm algorithm, Node node, SupportedDigestAlgorithm digestAlgorithm) throws XmlException, NoSuchAlgorithmException {
		// The digest name comes from toString, so it must be a name MessageDigest knows, else
		// NoSuchAlgorithmException is thrown.
		return MessageDigest.getInstance(digestAlgorithm.toString()).digest(canonicalize(algorithm, node));
	}
}
