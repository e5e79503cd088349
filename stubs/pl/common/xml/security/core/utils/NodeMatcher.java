// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.common.xml.security.core.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Evaluates XPath expressions with the JDK's XPath engine; the last compiled expression is reused.
 */
public class NodeMatcher implements pl.xml.lib.core.base.util.NodeMatcher {

	private XPathFactory factory;
	private String lastExpression;
	private Element lastNamespaceElement;
	private XPathExpression compiled;

	@Override
	public boolean matches(Node node, Node expressionNode, String expression, Element namespaceElement)
			throws TransformerException {
		try {
			if (compiled == null || !expression.equals(lastExpression) || namespaceElement != lastNamespaceElement) {
				if (factory == null) {
					factory = XPathFactory.newInstance();
					factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				}
				XPath xpath = factory.newXPath();
				xpath.setNamespaceContext(new ElementNamespaces(namespaceElement));
				compiled = xpath.compile(expression);
				lastExpression = expression;
				lastNamespaceElement = namespaceElement;
			}
			return (Boolean) compiled.evaluate(node, XPathConstants.BOOLEAN);
		} catch (XPathExpressionException | XPathFactoryConfigurationException e) {
			throw new TransformerException(e);
		}
	}

	/** The namespaces in scope at an element. */
	private static final class ElementNamespaces implements NamespaceContext {

		private final Element element;

		ElementNamespaces(Element element) {
			this.element = element;
		}

		@Override
		public String getNamespaceURI(String prefix) {
			if (prefix == null) {
				throw new IllegalArgumentException();
			}
			if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
				return XMLConstants.XML_NS_URI;
			}
			if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
				return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			}
			if (element == null) {
				return XMLConstants.NULL_NS_URI;
			}
			String uri = element.lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
			return uri == null ? XMLConstants.NULL_NS_URI : uri;
		}

		@Override
		public String getPrefix(String namespaceURI) {
			return element == null ? null : element.lookupPrefix(namespaceURI);
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			List<String> prefixes = new ArrayList<String>();
			String prefix = getPrefix(namespaceURI);
			if (prefix != null) {
				prefixes.add(prefix);
			}
			return prefixes.iterator();
		}
	}
}
