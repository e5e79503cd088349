// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.signature.engine.core.canonical.handler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Node;

import pl.xml.signature.engine.core.canonical.HandlerException;

/**
 * Writes the canonical form of a node's subtree to an output, by the canonicalization algorithm
 * (a W3C URI) given at construction. The work is done by Apache Santuario.
 */
public class NodeHandler {

	private final String algorithm;
	private OutputStream output = new ByteArrayOutputStream();

	public NodeHandler(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setOutput(OutputStream output) {
		this.output = output;
	}

	public OutputStream getOutput() {
		return output;
	}

	public void process(Node node) throws HandlerException {
		try {
			write(node);
		} catch (XMLSecurityException e) {
			throw new HandlerException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the canonical form of the subtree of <code>node</code> to the output.
	 */
	protected void write(Node node) throws XMLSecurityException {
		Init.init();
		Canonicalizer.getInstance(algorithm).canonicalizeSubtree(node, output);
	}
}
