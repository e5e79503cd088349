package pl.com.galmelix.xml.dom;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * The signed properties that describe the signed data objects;
 * {@link SignedDataObjectProperties} is the element that holds them.
 */
public abstract class SignedPropertiesElement extends AbstractXmlNode {

	// sets (or, with null, removes) the format of the signed data object
	public abstract void setItem(DataObjectFormat item);

	/**
	 * Returns the complete element; SignedProperties appends these bytes raw after the signed
	 * signature properties.
	 */
	public abstract byte[] serialize(String prefix, String indent, String encoding);
}
