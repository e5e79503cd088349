package pl.com.galmelix.xml.tasks.details;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * Result element of a signature task: the task keeps it and writes it back before its
 * signature. The element is read as the signature details it holds.
 */
public interface Encoder {

	String tagName = SignatureDetails.elementName;

	byte[] encode(String prefix, String uri);

	/**
	 * Decoding hands the node to SignatureDetails, whose element name tagName carries.
	 */
	static Encoder decode(Node node) throws XmlException {
		return SignatureDetails.decode(node);
	}
}
