package pl.com.galmelix.xml.model;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Node;

import pl.xml.signature.engine.core.canonical.HandlerException;

/**
 * A canonicalization transform read from a signature: the {@link DigestEncoder} that the signer
 * writes, seen from the verifying side.
 */
public class CanonicalizationTransform extends DigestEncoder {

	/** @return the node in the canonical form of the transform's algorithm */
	public byte[] canonicalize(Node node) throws NoSuchAlgorithmException, HandlerException {
		// Gives the same bytes as serialize(node), under the name the verifying side uses.
		return serialize(node);
	}
}
