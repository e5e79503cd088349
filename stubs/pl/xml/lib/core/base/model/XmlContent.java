// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Node;

import pl.xml.lib.core.base.error.FormatException;

/**
 * The input or result of a transform: octets, or a node whose canonical form gives the octets.
 * A result written straight to a stream keeps that stream instead of octets.
 */
public class XmlContent {

	private byte[] data;
	private Node node;
	private OutputStream outputStream;
	private boolean html;

	public XmlContent(byte[] data) {
		this.data = data;
	}

	public XmlContent(Node node) {
		this.node = node;
	}

	/**
	 * @return the octets; for a node, its canonical form (Canonical XML 1.0 without comments)
	 */
	public byte[] getData() throws IOException, FormatException {
		if (data == null && node != null) {
			Init.init();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(node, out);
				data = out.toByteArray();
			} catch (XMLSecurityException e) {
				throw new FormatException(e.getMessage(), null, e);
			}
		}
		return data;
	}

	public Node getNode() {
		return node;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}
}
