package pl.alvotec.escape;

/**
 * An object read from or written to an XML element of a fixed name.
 */
public interface XmlNode {

	/**
	 * Together with getNamespaceURI, this gives the element name the node must match.
	 */
	String getLocalName();

	String getNamespaceURI();
}
