// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.signature.engine.core.input;

import java.io.IOException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.signature.XMLSignatureNodeInput;
import org.w3c.dom.Node;

import pl.xml.signature.engine.core.exceptions.FormatException;

/**
 * The input or result of a transform; it wraps Apache Santuario's signature input.
 */
public class XmlContent {

	private final XMLSignatureInput input;

	public XmlContent(Node node) {
		this(new XMLSignatureNodeInput(node));
	}

	public XmlContent(XMLSignatureInput input) {
		this.input = input;
	}

	public XMLSignatureInput getInput() {
		return input;
	}

	public void setExcludeComments(boolean excludeComments) {
		input.setExcludeComments(excludeComments);
	}

	public void setNodeSet(boolean nodeSet) {
		input.setNodeSet(nodeSet);
	}

	/**
	 * @return the octets of the content; a node or node set gives its canonical form
	 */
	public byte[] toBytes() throws IOException, FormatException {
		try {
			return input.getBytes();
		} catch (XMLSecurityException e) {
			throw new FormatException(e.getMessage(), e);
		}
	}
}
