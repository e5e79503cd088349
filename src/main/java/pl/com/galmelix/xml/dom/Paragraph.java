package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * An entry of an option list.
 */
public class Paragraph extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * Builds a new paragraph and fills it from the node through the shared ValueNode reading.
	 */
	public static Paragraph parse(Node node, int index) throws XmlException {
		return read(new Paragraph(), node, index);
	}
}
