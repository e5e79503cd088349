/*
 * Models the signed data object properties: one data object format, a list of commitment
 * indications and a list of content time stamps. Parsing sorts element children into these by
 * local name, appending to the lists in document order. serialize writes the format, then every
 * commitment, then every time stamp. Both list setters turn null into an empty list, so the lists
 * are never null and serialize can loop over them without checks.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The signed data object properties: the data object format, the commitments and the content
 * time stamps.
 */
public class SignedDataObjectProperties extends SignedPropertiesElement {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[4];

	private DataObjectFormat dataObjectFormat = null;
	/**
	 * Typed as Object, but serialize casts each entry to CommitmentTypeIndication, so an entry of
	 * any other type makes serialize throw ClassCastException.
	 */
	private ArrayList<Object> commitmentTypeIndications = new ArrayList<Object>();
	private ArrayList<TimeStampElement> contentTimeStamps = new ArrayList<TimeStampElement>();

	public void setDataObjectFormat(DataObjectFormat dataObjectFormat) {
		this.dataObjectFormat = dataObjectFormat;
	}

	/**
	 * Routes the inherited setItem to the format field, so both setters change the same value.
	 */
	@Override
	public void setItem(DataObjectFormat item) {
		setDataObjectFormat(item);
	}

	public ArrayList<Object> getCommitmentTypeIndications() {
		return commitmentTypeIndications;
	}

	// null removes the commitments
	public void setCommitmentTypeIndications(ArrayList<Object> commitmentTypeIndications) {
		this.commitmentTypeIndications = commitmentTypeIndications != null ? commitmentTypeIndications
				: new ArrayList<Object>();
	}

	public void setContentTimeStamps(ArrayList<TimeStampElement> contentTimeStamps) {
		// null becomes an empty list here too, which writes no time stamps.
		this.contentTimeStamps = contentTimeStamps != null ? contentTimeStamps : new ArrayList<TimeStampElement>();
	}

	@Override
	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		if (dataObjectFormat != null) {
			xmlWriter.writeRawBytes(dataObjectFormat.serialize(prefix, indent + "", encoding));
		}
		for (int i = 0; i < commitmentTypeIndications.size(); i++) {
			xmlWriter.writeRawBytes(((CommitmentTypeIndication) commitmentTypeIndications.get(i)).serialize(prefix,
					indent + "", encoding));
		}
		for (int i = 0; i < contentTimeStamps.size(); i++) {
			xmlWriter.writeRawBytes(contentTimeStamps.get(i).serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	public static SignedDataObjectProperties parse(Node node, int index) throws XmlException {
		SignedDataObjectProperties properties = new SignedDataObjectProperties();
		properties.setNode(node);
		properties.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			// A second format element replaces the first, while commitments and time stamps
			// accumulate. The order among different kinds of children is not kept on output.
			if (localName.equals(names[1])) {
				properties.setDataObjectFormat(DataObjectFormat.parse(children.item(i), index));
			} else if (localName.equals(names[2])) {
				properties.commitmentTypeIndications.add(CommitmentTypeIndication.parse(children.item(i), index));
			} else if (localName.equals(names[3])) {
				properties.contentTimeStamps.add(TimeStampElement.parse(children.item(i), index));
			}
		}
		return properties;
	}
}
