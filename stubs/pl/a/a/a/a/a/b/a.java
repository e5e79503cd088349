// Small stand-in for a class of an outside XML canonicalisation library (shipped under renamed
// packages) that this project was built against; written for this project: only the members
// that the project calls.
package pl.a.a.a.a.a.b;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Node;

import pl.a.a.a.a.a.c;

/**
 * The canonicaliser for one algorithm (a W3C canonicalization URI); Apache Santuario does the work.
 */
public class a {

	private final Canonicalizer canonicalizer;
	private OutputStream output;

	/**
	 * @param algorithm the URI of the canonicalization algorithm
	 * @throws c when the algorithm is not known
	 */
	public a(String algorithm) throws c {
		Init.init();
		try {
			this.canonicalizer = Canonicalizer.getInstance(algorithm);
		} catch (XMLSecurityException e) {
			throw new c(e.getMessage(), e);
		}
	}

	/**
	 * Sets the stream that the canonical form of each node is written to.
	 */
	public void a(OutputStream output) {
		this.output = output;
	}

	/**
	 * Canonicalises the subtree of the node, writes it to the output set (if any) and returns it.
	 */
	public byte[] a(Node node) throws c {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			canonicalizer.canonicalizeSubtree(node, buffer);
			byte[] bytes = buffer.toByteArray();
			if (output != null) {
				output.write(bytes);
			}
			return bytes;
		} catch (XMLSecurityException | IOException e) {
			throw new c(e.getMessage(), e);
		}
	}
}
