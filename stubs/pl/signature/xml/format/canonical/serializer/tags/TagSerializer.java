// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.signature.xml.format.canonical.serializer.tags;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Node;

import pl.signature.xml.format.canonical.serializer.SerializationException;
import pl.xml.signature.engine.core.canonical.handler.NodeHandler;

/**
 * Serializes a node's subtree in one canonical form (a W3C canonicalization algorithm) to the
 * output set with {@link #setOutput(java.io.OutputStream)}.
 */
public abstract class TagSerializer extends NodeHandler {

	protected TagSerializer(String algorithm) {
		super(algorithm);
	}

	public void serialize(Node node) throws SerializationException {
		try {
			write(node);
		} catch (XMLSecurityException e) {
			throw new SerializationException(e.getMessage(), e);
		}
	}
}
