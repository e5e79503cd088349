package pl.com.galmelix.xml.elements;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.dom.ValueNode;

/**
 * A range of a time element, or the policy of the signed signature properties.
 */
public class Range extends ValueNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	/**
	 * Set from names[0] once, when the class loads; since the field is public and not final,
	 * assigning it renames every Range.
	 */
	public static String rangeTag = names[0];

	@Override
	protected String getElementName() {
		return rangeTag;
	}

	public byte[] serialize(String indent, String encoding) {
		return serialize("", indent, encoding);
	}

	/**
	 * Writes the same bytes as serialize(indent, encoding), with an empty prefix.
	 */
	public byte[] encodeSignedProperties(String indent, String encoding) {
		return serialize(indent, encoding);
	}

	public static Range parse(Node node) throws XmlException {
		return read(new Range(), node, -1);
	}

	public static Range decode(Node node) throws XmlException {
		return parse(node);
	}
}
