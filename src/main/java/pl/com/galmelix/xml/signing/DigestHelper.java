/*
 * Canonicalizes a DOM node with the given algorithm and adds the resulting bytes to a
 * MessageDigest, leaving the digest unchanged for a null node.
 */
package pl.com.galmelix.xml.signing;

import java.security.MessageDigest;

import org.w3c.dom.Node;

import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlUtils;

/**
 * Feeds canonicalized XML nodes into a running digest.
 */
public class DigestHelper
{
	private DigestHelper()
	{
	}

	public static void update(MessageDigest digest, CanonicalizationAlgorithm canonicalization, Node node) throws XmlException
	{
		if (node != null)
			digest.update(XmlUtils.canonicalize(canonicalization, node));
	}
}
