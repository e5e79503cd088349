/*
 * Keeps the ordered transforms of a reference: fromNode fills the list from a DOM node, serialize
 * writes it back inside one wrapping element, and the list getters and the add and set methods
 * share one live list.
 */
package pl.com.galmelix.xml.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlNodeBase;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The transforms of a reference, in the order they are applied.
 */
public class TransformChain extends XmlNodeBase {

	public static final String TAG = "Transforms";

	private final List<Transform> transforms = new ArrayList<Transform>();

	public List<Transform> getTransforms() {
		return transforms;
	}

	public List<Transform> getTransformList() {
		return transforms;
	}

	/**
	 * Returns a copy as an array, so later changes to the chain do not reach it.
	 */
	public Transform[] getTransformArray() {
		return transforms.toArray(new Transform[transforms.size()]);
	}

	public void add(NodeSetTransform transform) {
		transforms.add(transform);
	}

	public void addTransform(DigestEncoder transform) {
		transforms.add(transform);
	}

	/** Makes the given transform the only one of the chain. */
	public void setTransform(DigestEncoder transform) {
		transforms.clear();
		transforms.add(transform);
	}

	public byte[] serialize(String indent, String encoding) {
		String prefix = Environment.getPrefix();
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeStartTag(prefix + TAG, valid);
		// Null entries are skipped, and each transform writes its own bytes at the same indent.
		for (Transform transform : transforms) {
			if (transform != null)
				writer.writeRawBytes(transform.buildMessage(indent + "", encoding));
		}
		writer.writeElement(prefix + TAG);
		return writer.toByteArray();
	}

	public static TransformChain fromNode(Node node) throws XmlException {
		TransformChain chain = new TransformChain();
		chain.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only element children whose local name matches Transform.TAG are kept, in document
			// order; other children and nodes without a local name are ignored.
			if (child.getNodeType() == Node.ELEMENT_NODE && Transform.TAG.equals(child.getLocalName()))
				chain.transforms.add(Transform.fromNode(child));
		}
		return chain;
	}
}
