// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.util;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Evaluates an XPath expression as a boolean for one context node.
 */
public interface NodeMatcher {

	/**
	 * @param node the context node of the evaluation
	 * @param expressionNode the node that holds the expression text
	 * @param expression the XPath expression
	 * @param namespaceElement the element whose in-scope namespaces resolve the prefixes of the expression
	 */
	boolean matches(Node node, Node expressionNode, String expression, Element namespaceElement)
			throws TransformerException;
}
