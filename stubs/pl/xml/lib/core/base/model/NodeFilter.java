// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.model;

import org.w3c.dom.Node;

/**
 * Decides whether a node belongs to a node set: 1 takes the node, 0 leaves it out,
 * -1 leaves out the node and its whole subtree.
 */
public interface NodeFilter {

	int accept(Node node);

	/**
	 * The same decision for a node met in a document-order walk at the given element depth.
	 */
	int accept(Node node, int depth);
}
