/*
 * Filters a DOM tree: each XPath expression is evaluated as a boolean on the elements reached from
 * a root, and the elements for which it is false are removed together with their subtrees. read
 * takes the expressions and their prefixes from XPath child elements, and buildMessageWithPrefix
 * writes one XPath element per expression. The given tree is changed in place.
 */
package pl.com.galmelix.xml.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.alvotec.escape.XmlNamespaceContext;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The XPath transform: the elements of the data for which an expression is false are left out.
 */
public class XPathTransform extends Envelope {

	public static final String XPATH_TAG = "XPath";

	/**
	 * Applied in list order; getExpressions returns this live list.
	 */
	protected final List<String> expressions = new ArrayList<String>();
	protected final EnvelopeNamespaceContext namespaces = new EnvelopeNamespaceContext();

	public XPathTransform() {
		algorithm = XPATH;
	}

	public List<String> getExpressions() {
		return expressions;
	}

	/**
	 * Filters the data the reference points at: the whole document for a reference to the
	 * document itself, the given node otherwise.
	 */
	public Node filter(Node data, Reference reference) throws XPathExpressionException {
		// A reference whose URI is the empty string points at the whole document, so the owner
		// document is filtered, but the given node is still what is returned.
		Node target = data;
		if (reference != null && reference.getURI() != null && reference.getURI().toString().isEmpty()
				&& data.getOwnerDocument() != null)
			target = data.getOwnerDocument();
		filterReferencing(target);
		return data;
	}

	/** Filters the given node in place and returns it. */
	public Node filterReferencing(Node data) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(namespaces);
		// Data must be a Document or an Element, otherwise the cast throws ClassCastException.
		Element root = data instanceof Document ? ((Document) data).getDocumentElement() : (Element) data;
		for (String expression : expressions) {
			XPathExpression compiled = xpath.compile(expression);
			// Removal waits until the walk ends so the child lists being walked do not change
			// under it; each later expression sees the tree left by the earlier ones.
			List<Element> excluded = new ArrayList<Element>();
			collect(root, compiled, excluded);
			for (Element el : excluded) {
				// The root itself is never removed, even when the expression is false for it.
				if (el.getParentNode() != null && el != root)
					el.getParentNode().removeChild(el);
			}
		}
		return data;
	}

	private static void collect(Element el, XPathExpression expression, List<Element> excluded)
			throws XPathExpressionException {
		// A false result stops the descent: removing this element takes its descendants too, so
		// they are not tested.
		if (!((Boolean) expression.evaluate(el, XPathConstants.BOOLEAN))) {
			excluded.add(el);
			return;
		}
		NodeList children = el.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				collect((Element) children.item(i), expression, excluded);
		}
	}

	/** Reads the expressions and the prefixes they use from a transform element. */
	static XPathTransform read(Element transformElement) {
		XPathTransform transform = new XPathTransform();
		NodeList children = transformElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE || !XPATH_TAG.equals(child.getLocalName()))
				continue;
			XmlNamespaceContext declared = new XmlNamespaceContext(child);
			for (Iterator<String> prefixes = declared.getPrefixes(null); prefixes.hasNext();) {
				String prefix = prefixes.next();
				// A prefix is declared only if no URI is bound to it yet, so when several XPath
				// elements bind the same prefix the first binding is kept.
				if (transform.namespaces.getNamespaceURI(prefix).isEmpty())
					transform.namespaces.declare(prefix, declared.getNamespaceURI(prefix));
			}
			transform.expressions.add(child.getTextContent().trim());
		}
		return transform;
	}

	@Override
	public byte[] buildMessage(String indent, String encoding) {
		return buildMessageWithPrefix(NamespacePrefix.get(), indent, encoding);
	}

	@Override
	public byte[] buildMessageWithPrefix(String prefix, String indent, String encoding) {
		XmlWriter writer = new XmlWriter(indent, encoding);
		for (String expression : expressions) {
			writer.writeStartTag(prefix + XPATH_TAG, valid);
			writer.writeEscaped(expression);
			writer.writeElement(prefix + XPATH_TAG);
		}
		return writeTransform(prefix, indent, encoding, writer.toByteArray());
	}
}
