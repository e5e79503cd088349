/*
 * Parses a small namespace-aware document and sets node filters on XmlContent instances. It then
 * compares each resulting node set, flattened by describe into a space-separated string, with an
 * expected string. It covers the enveloped filter RootNodeFilter, the XPath filter
 * ExpressionFilter with prefixes resolved from the transform element, and two filters set one
 * after the other on the same content, where a node must pass both. The last check applies an
 * ErrorTransform through a TransformContext and expects a TransformException.
 */
package pl.minezo.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.common.xml.security.core.signature.XmlContent;
import pl.common.xml.security.core.transforms.TransformContext;
import pl.common.xml.security.core.transforms.TransformException;
import pl.common.xml.security.core.utils.SettingsProvider;

/** The node sets that the transforms' filters leave of a small document. */
class NodeFiltersTest {

	/**
	 * There is no whitespace between the tags, so no whitespace text nodes show up in the
	 * described sets.
	 */
	private static final String DOCUMENT = "<doc Id=\"d\"><a x=\"1\">text</a><!--note--><Signature><Value>v</Value></Signature></doc>";
	/**
	 * The expected set keeps doc's Id attribute, a, its attribute x, a's text and the comment. It
	 * drops Signature, Value and the text v.
	 */
	private static final String EVERYTHING_BUT_SIGNATURE = "doc Id=d a x=1 #text=text #comment=note";

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that p:b resolves to urn:p in the prefixed XPath check.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Elements are listed by name alone. Other nodes add "=" and their value, so attribute x="1"
	 * becomes "x=1" and a comment becomes "#comment=note", since DOM names text and comment nodes
	 * #text and #comment.
	 */
	private static String describe(XmlContent content) {
		List<String> names = new ArrayList<String>();
		// The order of the listing is whatever order getNodeSet returns, and the expected strings
		// assume document order.
		for (Node node : content.getNodeSet()) {
			String value = node.getNodeType() == Node.ELEMENT_NODE ? "" : "=" + node.getNodeValue();
			names.add(node.getNodeName() + value);
		}
		return String.join(" ", names);
	}

	@Test
	void filtersLeaveTheNodeSetTheirCodeComputes() throws Exception {
		Document document = parse(DOCUMENT);
		// The Signature is looked up by its unqualified tag name, since this document uses no
		// namespaces.
		Element signature = (Element) document.getElementsByTagName("Signature").item(0);

		// enveloped: the subtree of the element that holds the signature is left out
		XmlContent enveloped = new XmlContent(document);
		enveloped.setFilter(new RootNodeFilter(signature));
		assertEquals(EVERYTHING_BUT_SIGNATURE, describe(enveloped));
		// accept returns an int rather than a boolean: -1 for Value, which lies inside the
		// Signature, and 1 for doc's Id attribute, which is kept.
		assertEquals(-1, new RootNodeFilter(signature).accept(signature.getFirstChild()));
		assertEquals(1, new RootNodeFilter(signature).accept(document.getDocumentElement().getAttributeNode("Id")));

		// XPath filter: a node stays when the expression (prefixes of the transform element) is true for it
		Element transform = parse("<XPath xmlns:p=\"urn:p\">not(ancestor-or-self::Signature) and not(self::a)</XPath>").getDocumentElement();
		XmlContent filtered = new XmlContent(document);
		// ExpressionFilter gets the transform element for its namespace prefixes, the text node
		// that holds the expression, the expression string and the shared matcher from
		// SettingsProvider.
		filtered.setFilter(new ExpressionFilter(transform, transform.getFirstChild(), transform.getTextContent(),
				SettingsProvider.getInstance().getMatcher()));
		assertEquals("doc Id=d x=1 #text=text #comment=note", describe(filtered));

		Element prefixed = parse("<XPath xmlns:p=\"urn:p\">ancestor-or-self::p:b</XPath>").getDocumentElement();
		Document namespaced = parse("<doc xmlns:p=\"urn:p\"><p:b>in</p:b><c>out</c></doc>");
		XmlContent byNamespace = new XmlContent(namespaced);
		byNamespace.setFilter(new ExpressionFilter(prefixed, prefixed.getFirstChild(), prefixed.getTextContent(),
				SettingsProvider.getInstance().getMatcher()));
		// Only p:b and its text pass, because the text's ancestor-or-self axis contains p:b. The p
		// prefix resolves through the XPath element's own declaration, which binds the same
		// namespace as the document.
		assertEquals("p:b #text=in", describe(byNamespace));

		// both filters together: a node must pass each
		enveloped.setFilter(new ExpressionFilter(transform, transform.getFirstChild(), "not(self::comment())",
				SettingsProvider.getInstance().getMatcher()));
		assertEquals("doc Id=d a x=1 #text=text", describe(enveloped));

		// the error transform rejects any content handed to it through its context
		assertThrows(TransformException.class,
				() -> new TransformContext(transform, new ErrorTransform()).apply(new XmlContent(document)));
	}
}
