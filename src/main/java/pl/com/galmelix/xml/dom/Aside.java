package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * A further block of the unsigned signature properties.
 */
public class Aside extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Only the element name differs between ValueNode kinds; reading is shared through read.
	 */
	public static Aside parse(Node node, int index) throws XmlException {
		return read(new Aside(), node, index);
	}
}
