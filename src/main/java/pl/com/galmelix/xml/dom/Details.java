package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The details of a section.
 */
public class Details extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Builds new details and fills them from the node through the shared ValueNode reading.
	 */
	public static Details parse(Node node, int index) throws XmlException {
		return read(new Details(), node, index);
	}
}
