// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.common.xml.security.core.signature;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.xml.lib.core.base.model.NodeFilter;

/**
 * The input of a transform: the subtree of a node, narrowed to a node set by the filters that
 * transforms set on it.
 */
public class XmlContent {

	private final Node node;
	private Node root;
	private final List<NodeFilter> filters = new ArrayList<NodeFilter>();
	private boolean complete;
	private boolean marked;
	private boolean excludeComments;

	/**
	 * @param node the node (or document) whose subtree is the content
	 */
	public XmlContent(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}

	/**
	 * Sets the root of a subtree that the node set leaves out (the element that encloses the
	 * transform, in an enveloped transform).
	 */
	public void setRoot(Node root) {
		this.root = root;
	}

	public Node getRoot() {
		return root;
	}

	/**
	 * Adds a filter; a node is in the node set when every filter takes it.
	 */
	public void setFilter(NodeFilter filter) {
		filters.add(filter);
	}

	public List<NodeFilter> getFilters() {
		return filters;
	}

	/** Marks the content as a node set (not octets). */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * Marks the content as needing its namespace declarations spelled out on every element before
	 * the node set is taken (the filter expression looks at namespace nodes).
	 */
	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void setExcludeComments(boolean excludeComments) {
		this.excludeComments = excludeComments;
	}

	/**
	 * @return the nodes of the subtree (elements, their attributes, text, comments, processing
	 * instructions) in document order that the filters take
	 */
	public Set<Node> getNodeSet() {
		Set<Node> nodes = new LinkedHashSet<Node>();
		if (node == null) {
			return nodes;
		}
		if (marked) {
			XMLUtils.circumventBug2650(XMLUtils.getOwnerDocument(node));
		}
		collect(node, 0, nodes);
		return nodes;
	}

	/**
	 * @return the canonical form (Canonical XML 1.0 without comments) of the node set
	 */
	public byte[] toBytes() throws XMLSecurityException {
		Init.init();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeXPathNodeSet(getNodeSet(), out);
		return out.toByteArray();
	}

	private void collect(Node current, int depth, Set<Node> nodes) {
		if (current == root && root != null) {
			return;
		}
		short type = current.getNodeType();
		if (type == Node.DOCUMENT_NODE) {
			for (Node child = current.getFirstChild(); child != null; child = child.getNextSibling()) {
				collect(child, depth, nodes);
			}
			return;
		}
		if (type == Node.DOCUMENT_TYPE_NODE || type == Node.COMMENT_NODE && excludeComments) {
			return;
		}
		int decision = decide(current, depth);
		if (decision == -1) {
			return;
		}
		if (decision == 1) {
			nodes.add(current);
		}
		if (type == Node.ELEMENT_NODE) {
			NamedNodeMap attributes = current.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if (decide(attribute) == 1) {
					nodes.add(attribute);
				}
			}
			for (Node child = current.getFirstChild(); child != null; child = child.getNextSibling()) {
				collect(child, depth + 1, nodes);
			}
		}
	}

	private int decide(Node current, int depth) {
		for (NodeFilter filter : filters) {
			int decision = filter.accept(current, depth);
			if (decision != 1) {
				return decision;
			}
		}
		return 1;
	}

	private int decide(Node attribute) {
		for (NodeFilter filter : filters) {
			int decision = filter.accept(attribute);
			if (decision != 1) {
				return decision;
			}
		}
		return 1;
	}
}
