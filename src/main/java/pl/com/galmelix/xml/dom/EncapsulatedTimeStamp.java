/*
 * Models a time stamp element as a list of UriElement children plus one encapsulated Base64Value.
 * The generic read fills any subclass from a DOM node, and serialize writes the URI elements in
 * list order, then the encapsulated value, inside the element named by getElementName. Subclasses
 * can override getElementName and reuse both read and serialize unchanged.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * A time stamp over the parts named by its URI elements, with the encapsulated token.
 */
public class EncapsulatedTimeStamp extends TimeStampNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	/**
	 * A raw list whose entries serialize casts to UriElement; any other entry type causes a
	 * ClassCastException there.
	 */
	protected ArrayList uris = new ArrayList();

	public void setUris(ArrayList uris) {
		this.uris = uris;
	}

	protected String getElementName() {
		return names[0];
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + getElementName(), initialized);
		// setUris accepts null, so the list is checked before the loop.
		if (uris != null) {
			for (int i = 0; i < uris.size(); i++) {
				xmlWriter.writeRawBytes(((UriElement) uris.get(i)).serialize(prefix, indent + "", encoding));
			}
		}
		if (encapsulatedValue != null) {
			xmlWriter.writeRawBytes(encapsulatedValue.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + getElementName());
		return xmlWriter.toByteArray();
	}

	/**
	 * Returning the same type T lets a subclass call read with its own new instance and get its
	 * own type back.
	 */
	protected static <T extends EncapsulatedTimeStamp> T read(T target, Node node, int index) throws XmlException {
		target.setNode(node);
		target.setIndex(index);
		ArrayList uris = new ArrayList();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// A child named UriElement.elementName becomes a URI entry; any other element with no
			// child elements is taken as the encapsulated value, the last such child winning, and
			// elements with nested elements are skipped.
			if (localName.equals(UriElement.elementName)) {
				uris.add(UriElement.parse(children.item(i), index));
			} else if (hasNoChildElements(children.item(i))) {
				target.setEncapsulatedValue(Base64Value.parse(children.item(i), index));
			}
		}
		// The list is replaced even when empty, so a node with no URI children gives an empty
		// list, not null.
		target.setUris(uris);
		return target;
	}

	/**
	 * Only element children count; a child holding just base64 text, whitespace or comments
	 * returns true.
	 */
	private static boolean hasNoChildElements(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return false;
			}
		}
		return true;
	}

	public static EncapsulatedTimeStamp parse(Node node, int index) throws XmlException {
		return read(new EncapsulatedTimeStamp(), node, index);
	}
}
