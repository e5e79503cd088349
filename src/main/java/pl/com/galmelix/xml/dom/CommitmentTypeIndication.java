/*
 * Describes a commitment as an element holding an optional CommitmentTypeId and an optional
 * AllSignedDataObjects marker. serialize writes the start tag, then each part that is set in that
 * fixed order, then the end tag. parse walks the element children, dispatching on local name
 * names[1] or names[2] to the matching parse method, and stores the result through the setters.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The commitment the signer makes: its type and the data objects it covers.
 */
public class CommitmentTypeIndication extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private CommitmentTypeId commitmentTypeId = null;
	private AllSignedDataObjects allSignedDataObjects = null;

	public void setCommitmentTypeId(CommitmentTypeId commitmentTypeId) {
		this.commitmentTypeId = commitmentTypeId;
	}

	public void setAllSignedDataObjects(AllSignedDataObjects allSignedDataObjects) {
		this.allSignedDataObjects = allSignedDataObjects;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		if (commitmentTypeId != null) {
			xmlWriter.writeRawBytes(commitmentTypeId.serialize(prefix, indent + "", encoding));
		}
		// The type id is always written before the marker, whatever order the children had when
		// parsed.
		if (allSignedDataObjects != null) {
			xmlWriter.writeRawBytes(allSignedDataObjects.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static CommitmentTypeIndication parse(Node node, int index) throws XmlException {
		CommitmentTypeIndication indication = new CommitmentTypeIndication();
		indication.setNode(node);
		indication.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			// Whitespace text between elements has no local name and is passed over.
			if (localName == null) {
				continue;
			}
			// Children with any other name are dropped; a repeated name overwrites the earlier
			// value, so the last one parsed is kept.
			if (localName.equals(names[1])) {
				indication.setCommitmentTypeId(CommitmentTypeId.parse(children.item(i), index));
			} else if (localName.equals(names[2])) {
				indication.setAllSignedDataObjects(AllSignedDataObjects.parse(children.item(i), index));
			}
		}
		return indication;
	}
}
