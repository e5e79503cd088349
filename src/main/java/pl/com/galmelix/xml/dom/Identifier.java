package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * An identifier (an OID or an URI) with its qualifier.
 */
public class Identifier extends ValueNode {
	// element and attribute names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private String qualifier = null;

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * The text accessors are aliases for the value kept by ValueNode.
	 */
	public String getText() {
		return getValue();
	}

	public void setText(String text) {
		setValue(text);
	}

	@Override
	protected String getElementName() {
		return names[0];
	}

	/**
	 * The qualifier attribute is written only when set; a null qualifier leaves the tag without
	 * it.
	 */
	@Override
	protected void writeAttributes(XmlWriter xmlWriter) {
		if (qualifier != null) {
			xmlWriter.writeAttribute(names[1], qualifier);
		}
	}

	public static Identifier parse(Node node, int index) throws XmlException {
		Identifier identifier = read(new Identifier(), node, index);
		identifier.setQualifier(attribute(node, names[1]));
		return identifier;
	}
}
