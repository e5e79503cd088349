/*
 * Holds one of two policy forms, explicit or implied. Parsing fills both when both children
 * appear, but serialize writes only one of them. It writes the implied form whenever that is set,
 * otherwise the explicit one, otherwise an empty element. isImplied reports the same choice.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The signature policy: either an explicit policy or a policy implied by the signed data.
 */
public class SignaturePolicyIdentifier extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private SignaturePolicyId signaturePolicyId = null;
	private SignaturePolicyImplied signaturePolicyImplied = null;

	public void setSignaturePolicyId(SignaturePolicyId signaturePolicyId) {
		this.signaturePolicyId = signaturePolicyId;
	}

	public void setSignaturePolicyImplied(SignaturePolicyImplied signaturePolicyImplied) {
		this.signaturePolicyImplied = signaturePolicyImplied;
	}

	/**
	 * True as soon as an implied part is present, even if an explicit policy was parsed or set as
	 * well.
	 */
	public boolean isImplied() {
		return signaturePolicyImplied != null;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		// Implied wins over explicit: with both set, the explicit policy is left out of the
		// output.
		if (signaturePolicyImplied != null) {
			xmlWriter.writeRawBytes(signaturePolicyImplied.serialize(prefix, indent + "", encoding));
		} else if (signaturePolicyId != null) {
			xmlWriter.writeRawBytes(signaturePolicyId.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static SignaturePolicyIdentifier parse(Node node, int index) throws XmlException {
		SignaturePolicyIdentifier identifier = new SignaturePolicyIdentifier();
		identifier.setNode(node);
		identifier.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// Children are read in document order; an unrecognised child is skipped, and a
			// repeated one overwrites the earlier value.
			if (localName.equals(names[1])) {
				identifier.setSignaturePolicyId(SignaturePolicyId.parse(children.item(i), index));
			} else if (localName.equals(names[2])) {
				identifier.setSignaturePolicyImplied(SignaturePolicyImplied.parse(children.item(i), index));
			}
		}
		return identifier;
	}
}
