package pl.com.galmelix.xml.dom;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * The signed properties that describe the signature itself; {@link SignedSignatureProperties}
 * is the element that holds them.
 */
public abstract class AdditionalProperties extends AbstractXmlNode {

	/**
	 * As in the other nodes, the prefix is put in front of the element name.
	 */
	public abstract byte[] serialize(String prefix, String indent, String encoding);
}
