/*
 * Holds a list of Base64-encoded values under one element and turns it into bytes or builds it
 * from a DOM node. Serialization writes the start tag, then each value's own bytes in list order,
 * then the closing element. Parsing walks the node's children and turns each element child into a
 * value.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The encapsulated OCSP answers of a signature.
 */
public class OcspValues extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	/**
	 * The getter and setter hand this list out and take it in as the same object, so a caller's
	 * later changes to it show up in the next serialize.
	 */
	private ArrayList<Base64Value> values = new ArrayList<Base64Value>();

	public ArrayList<Base64Value> getValues() {
		return values;
	}

	public void setValues(ArrayList<Base64Value> values) {
		this.values = values;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		for (int i = 0; i < values.size(); i++) {
			// Each value writes itself with the same prefix, so the child elements share the
			// parent's namespace prefix.
			xmlWriter.writeRawBytes(values.get(i).serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	/**
	 * Returns exactly the bytes of serialize; nothing extra is added for the signed form.
	 */
	public byte[] sign(String prefix, String indent, String encoding) {
		return serialize(prefix, indent, encoding);
	}

	public static OcspValues parse(Node node, int index) throws XmlException {
		OcspValues ocspValues = new OcspValues();
		ocspValues.setNode(node);
		ocspValues.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Only children with a local name are kept, which drops text and comment nodes such as
			// whitespace between tags; every other child, whatever its name, becomes a value.
			if (children.item(i).getLocalName() != null) {
				ocspValues.values.add(Base64Value.parse(children.item(i), index));
			}
		}
		return ocspValues;
	}
}
