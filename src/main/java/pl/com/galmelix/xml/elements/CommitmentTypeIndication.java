package pl.com.galmelix.xml.elements;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The commitment type of signed data properties: the commitment of a task item, written among
 * the signed properties.
 */
public class CommitmentTypeIndication extends pl.com.galmelix.xml.tasks.CommitmentTypeIndication {

	/**
	 * Same bytes as encodeXML.
	 */
	public byte[] encodeSignedProperties(String indent, String encoding) {
		return encodeXML(indent, encoding);
	}

	/**
	 * Only the node and value are copied from the decoded commitment.
	 */
	public static CommitmentTypeIndication decode(Node node) throws XmlException {
		pl.com.galmelix.xml.tasks.CommitmentTypeIndication read = pl.com.galmelix.xml.tasks.CommitmentTypeIndication
				.decode(node);
		CommitmentTypeIndication indication = new CommitmentTypeIndication();
		indication.setNode(read.getNode());
		indication.setValue(read.getValue());
		return indication;
	}
}
