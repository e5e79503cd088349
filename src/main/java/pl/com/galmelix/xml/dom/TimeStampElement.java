package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * A time stamp over the signed data objects (a content time stamp): the includes and the token.
 */
public class TimeStampElement extends EncapsulatedTimeStamp {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	/**
	 * The includes are stored as the inherited URIs.
	 */
	public void setIncludes(ArrayList<UriElement> includes) {
		setUris(includes);
	}

	/**
	 * Same as setEncapsulatedValue.
	 */
	public void setEncapsulatedTimeStamp(Base64Value value) {
		setEncapsulatedValue(value);
	}

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Reads the element through the read method inherited from EncapsulatedTimeStamp.
	 */
	public static TimeStampElement parse(Node node, int index) throws XmlException {
		return read(new TimeStampElement(), node, index);
	}
}
