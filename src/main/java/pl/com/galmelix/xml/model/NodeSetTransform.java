package pl.com.galmelix.xml.model;

/**
 * An XPath transform built by a signer: its algorithm and the expressions it is given.
 */
public class NodeSetTransform extends XPathTransform {

	public NodeSetTransform(String algorithm) {
		// The algorithm is stored as given; the constructor checks nothing.
		this.algorithm = algorithm;
	}

	public void addTransform(String expression) {
		expressions.add(expression);
	}
}
