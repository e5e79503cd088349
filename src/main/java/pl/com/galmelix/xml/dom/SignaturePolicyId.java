/*
 * Models an explicit signature policy: the policy identifier block and the policy hash block, each
 * optional. Parsing takes them from element children by local name. serialize writes the
 * identifier, then the hash, both under the same prefix.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * An explicit signature policy: its identifier and the digest of its document.
 */
public class SignaturePolicyId extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private SigPolicyId sigPolicyId = null;
	private SigPolicyHash sigPolicyHash = null;

	public void setSigPolicyId(SigPolicyId sigPolicyId) {
		this.sigPolicyId = sigPolicyId;
	}

	public void setSigPolicyHash(SigPolicyHash sigPolicyHash) {
		this.sigPolicyHash = sigPolicyHash;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		// A null part writes nothing, so the output may hold only one of the two blocks, or
		// neither.
		if (sigPolicyId != null) {
			xmlWriter.writeRawBytes(sigPolicyId.serialize(prefix, indent + "", encoding));
		}
		if (sigPolicyHash != null) {
			xmlWriter.writeRawBytes(sigPolicyHash.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static SignaturePolicyId parse(Node node, int index) throws XmlException {
		SignaturePolicyId policy = new SignaturePolicyId();
		policy.setNode(node);
		policy.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// Unknown children are ignored and a repeated one replaces the earlier; the index is
			// passed down as given.
			if (localName.equals(names[1])) {
				policy.setSigPolicyId(SigPolicyId.parse(children.item(i), index));
			} else if (localName.equals(names[2])) {
				policy.setSigPolicyHash(SigPolicyHash.parse(children.item(i), index));
			}
		}
		return policy;
	}
}
