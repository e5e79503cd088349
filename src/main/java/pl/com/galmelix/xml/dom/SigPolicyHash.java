/*
 * Models the digest of a signature policy: a digest method and a digest value, each optional,
 * between a start tag and its closing element. Parsing picks them out of the node's element
 * children by local name. serialize writes them back, method first, whatever order they had in the
 * input.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.DigestValue;

/**
 * The digest of a signature policy document: the digest method and the digest value.
 */
public class SigPolicyHash extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private DigestMethod digestMethod = null;
	private DigestValue digestValue = null;

	public DigestMethod getDigestMethod() {
		return digestMethod;
	}

	public void setDigestMethod(DigestMethod digestMethod) {
		this.digestMethod = digestMethod;
	}

	public DigestValue getDigestValue() {
		return digestValue;
	}

	public void setDigestValue(DigestValue digestValue) {
		this.digestValue = digestValue;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		// the digest method and value are XMLDSig elements, written with their own prefix
		if (digestMethod != null) {
			xmlWriter.writeRawBytes(digestMethod.serialize(indent + "", encoding));
		}
		// A null part is simply left out, so a half-filled hash yields an element with only one of
		// the two children, or an empty one.
		if (digestValue != null) {
			xmlWriter.writeRawBytes(digestValue.serializeWithNamespace(indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static SigPolicyHash parse(Node node, int index) throws XmlException {
		SigPolicyHash hash = new SigPolicyHash();
		hash.setNode(node);
		hash.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// Matching is by local name only, so a child with that name in any namespace is taken;
			// other children are ignored and a repeated child overwrites the earlier one.
			if (localName.equals(names[1])) {
				// The digest parsers take no index, so the index given to this element is not
				// handed down to them.
				hash.setDigestMethod(DigestMethod.parse(children.item(i)));
			} else if (localName.equals(names[2])) {
				hash.setDigestValue(DigestValue.parse(children.item(i)));
			}
		}
		return hash;
	}
}
