package pl.com.galmelix.xml.xmldsig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.dom.Base64Value;
import pl.com.galmelix.xml.dom.TimeStampNode;
import pl.com.galmelix.xml.model.CanonicalizationMethod;

/**
 * A XAdES time stamp property: its canonicalization method, the elements it covers and the
 * encapsulated time-stamp token (held by {@link TimeStampNode}). The element keeps the name it was
 * read with.
 */
public abstract class XadesTimeStamp extends TimeStampNode {

	/**
	 * Attribute name used both to write the Id and to read it back.
	 */
	public static final String ID = "Id";

	private String id = null;
	/**
	 * Stays null until read() sets it from the document; serialize then falls back to
	 * getDefaultName().
	 */
	private String name = null;
	private CanonicalizationMethod canonicalizationMethod = null;
	/**
	 * getIncludes returns this list itself, so callers add includes to it directly.
	 */
	private final List<TimeStampIncludes> includes = new ArrayList<TimeStampIncludes>();

	/** @return the element name used when the time stamp was not read from a document */
	protected abstract String getDefaultName();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CanonicalizationMethod getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	public void setCanonicalizationMethod(CanonicalizationMethod canonicalizationMethod) {
		this.canonicalizationMethod = canonicalizationMethod;
	}

	public List<TimeStampIncludes> getIncludes() {
		return includes;
	}

	/**
	 * Children are written in a fixed order: includes, then the canonicalization method, then the
	 * token. read() accepts them in any order.
	 */
	public byte[] serialize(String prefix, String indent, String encoding) {
		// The prefix is put in front of the bare local name. For example, prefix "xades:" and a
		// read name "X" give the tag "xades:X".
		String tag = prefix + (name != null ? name : getDefaultName());
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeIndentedText(tag);
		// A null id leaves the attribute out.
		if (id != null)
			writer.writeAttribute(ID, id);
		writer.writeEndTag(initialized);
		for (TimeStampIncludes include : includes)
			writer.writeRawBytes(include.serialize(prefix, indent + "", encoding));
		if (canonicalizationMethod != null)
			writer.writeRawBytes(canonicalizationMethod.serialize(indent + "", encoding));
		if (encapsulatedValue != null)
			writer.writeRawBytes(encapsulatedValue.serialize(prefix, indent + "", encoding));
		writer.writeElement(tag);
		return writer.toByteArray();
	}

	/** Fills the time stamp from its element. */
	protected static <T extends XadesTimeStamp> T read(T stamp, Node node, int index) throws XmlException {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
			throw new XmlException(stamp.getDefaultName());
		// Private fields are not members of the type variable T, so name and includes are reached
		// through this XadesTimeStamp-typed alias.
		XadesTimeStamp base = stamp;
		stamp.setNode(node);
		stamp.setIndex(index);
		// Only the local name is kept; serialize adds whatever prefix it is given.
		base.name = node.getLocalName();
		// Read only when present, so a missing Id stays null and is not written back.
		if (((Element) node).hasAttribute(ID))
			stamp.setId(((Element) node).getAttribute(ID));
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			// Text and comment nodes have no local name and are skipped.
			if (localName == null)
				continue;
			// A later CanonicalizationMethod replaces an earlier one, and includes pile up in
			// document order. Any other element child is read as the token, and of several such
			// children the last one is kept.
			if (localName.equals(CanonicalizationMethod.TAG)) {
				stamp.setCanonicalizationMethod(CanonicalizationMethod.parse(child));
			} else if (localName.equals(TimeStampIncludes.TAG)) {
				base.includes.add(TimeStampIncludes.parse(child, index));
			} else {
				// the one remaining child is the encapsulated token
				stamp.setEncapsulatedValue(Base64Value.parse(child, index));
			}
		}
		return stamp;
	}
}
