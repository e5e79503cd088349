package pl.com.galmelix.xml;

/** Base of XML elements that contain other elements. */
public abstract class XmlObject extends AbstractXmlNode {

	//the start tag of such an element is followed by a line break, as its children follow on lines of their own
	protected static final boolean ATTRIBUTES_XMLNS = true;
}
