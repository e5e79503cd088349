/*
 * Models a policy identifier paired with an optional description. Both are parsed from element
 * children by local name and written back identifier first. Identifier also carries its qualifier
 * attribute.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The identifier of a signature policy and its description.
 */
public class SigPolicyId extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private Identifier identifier = null;
	private Description description = null;

	public Identifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Identifier identifier) {
		this.identifier = identifier;
	}

	public Description getDescription() {
		return description;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		// Both children are optional; a null one is skipped, and both are written with this
		// element's prefix.
		if (identifier != null) {
			xmlWriter.writeRawBytes(identifier.serialize(prefix, indent + "", encoding));
		}
		if (description != null) {
			xmlWriter.writeRawBytes(description.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static SigPolicyId parse(Node node, int index) throws XmlException {
		SigPolicyId policyId = new SigPolicyId();
		policyId.setNode(node);
		policyId.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// Children other than the identifier and description are ignored, and a second
			// identifier or description replaces the first. The index given to this element goes
			// unchanged to both children.
			if (localName.equals(names[1])) {
				policyId.setIdentifier(Identifier.parse(children.item(i), index));
			} else if (localName.equals(names[2])) {
				policyId.setDescription(Description.parse(children.item(i), index));
			}
		}
		return policyId;
	}
}
