package pl.com.galmelix.xml.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlNodeBase;
import pl.com.galmelix.xml.XmlWriter;

/**
 * An empty signature element that names an algorithm by its URI.
 */
public abstract class AlgorithmElement extends XmlNodeBase {

	public static final String ALGORITHM = "Algorithm";

	protected String algorithm = null;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/** @return the local name of the element */
	protected abstract String getTagName();

	public byte[] serialize(String indent, String encoding) {
		// The prefix is read on each call, so a later Environment.setPrefix also affects elements
		// that were already built.
		String name = Environment.getPrefix() + getTagName();
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeIndentedText(name);
		if (algorithm != null)
			writer.writeAttribute(ALGORITHM, algorithm);
		writer.writeEndTag(valid);
		writer.writeElement(name);
		return writer.toByteArray();
	}

	/** Fills the element from its node; the node must carry the expected name. */
	protected <T extends AlgorithmElement> T read(T target, Node node) throws XmlException {
		// Only the local name is checked, not the namespace.
		if (node == null || !getTagName().equals(node.getLocalName()))
			throw new XmlException(getTagName());
		target.setNode(node);
		String value = ((Element) node).getAttribute(ALGORITHM);
		// DOM returns an empty string for a missing attribute, so absent and empty both give null.
		// A blank value becomes an empty string.
		target.setAlgorithm(value.length() > 0 ? value.trim() : null);
		return target;
	}
}
