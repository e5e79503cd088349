/*
 * Holds five optional preference children of one element and converts them between objects and XML
 * bytes. The setters fill the fields. encodeXML writes each non-null child's own encoding inside
 * the wrapper named by names[0]. decode walks a DOM node's children and hands each one to the
 * decode of the type its local name selects. Both paths check DataObject.getSessionKey(): when it
 * is non-null, encoding writes just the wrapper and decoding reads no children.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Properties of a task that makes a verifying task list: the preferred XAdES, PKCS#7 and S/MIME
 * forms, the preferred time sources and the export of the signed data.
 */
public class MakeVerifyingTaskProperties extends AbstractXmlNode {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[7];

	/**
	 * A null field means the child is absent; encodeXML skips it, so an unset preference leaves no
	 * element in the output.
	 */
	private PreferredXAdESFormat preferredXAdESFormat = null;
	private PreferredPKCS7Format preferredPKCS7Format = null;
	private PreferredSMIMEFormat preferredSMIMEFormat = null;
	private PreferredTimeSource preferredTimeSource = null;
	private DataExport dataExport = null;

	public void setPreferredXAdESFormat(PreferredXAdESFormat preferredXAdESFormat) {
		this.preferredXAdESFormat = preferredXAdESFormat;
	}

	public void setPreferredPKCS7Format(PreferredPKCS7Format preferredPKCS7Format) {
		this.preferredPKCS7Format = preferredPKCS7Format;
	}

	public void setPreferredSMIMEFormat(PreferredSMIMEFormat preferredSMIMEFormat) {
		this.preferredSMIMEFormat = preferredSMIMEFormat;
	}

	public void setPreferredTimeSource(PreferredTimeSource preferredTimeSource) {
		this.preferredTimeSource = preferredTimeSource;
	}

	public void setDataExport(DataExport dataExport) {
		this.dataExport = dataExport;
	}

	/**
	 * Child bytes are spliced in raw, each child writing its own tags, always in the order XAdES,
	 * PKCS#7, S/MIME, time source, data export, whatever order the setters ran in.
	 */
	public byte[] encodeXML(String indent, String encoding) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeStartTag(names[0], initialized);
		if (sessionKey == null && preferredXAdESFormat != null)
			writer.writeRawBytes(preferredXAdESFormat.encodeXML(indent + "", encoding));
		if (sessionKey == null && preferredPKCS7Format != null)
			writer.writeRawBytes(preferredPKCS7Format.encodeXML(indent + "", encoding));
		if (sessionKey == null && preferredSMIMEFormat != null)
			writer.writeRawBytes(preferredSMIMEFormat.encodeXML(indent + "", encoding));
		if (sessionKey == null && preferredTimeSource != null)
			writer.writeRawBytes(preferredTimeSource.encodeXML(indent + "", encoding));
		if (sessionKey == null && dataExport != null)
			writer.writeRawBytes(dataExport.encodeXML(indent + "", encoding));
		writer.writeElement(names[0]);
		return writer.toByteArray();
	}

	/**
	 * A repeated child name keeps the last occurrence, since each setter overwrites, and names
	 * matching none of names[1] to names[5] are ignored.
	 */
	public static MakeVerifyingTaskProperties decode(Node node) throws XmlException {
		MakeVerifyingTaskProperties properties = new MakeVerifyingTaskProperties();
		String sessionKey = DataObject.getSessionKey();
		properties.setNode(node);
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; sessionKey == null && i < nodeList.getLength(); i++) {
			String name = nodeList.item(i).getLocalName();
			if (name == null)
				continue;
			if (name.equals(names[1]))
				properties.setPreferredXAdESFormat(PreferredXAdESFormat.decode(nodeList.item(i)));
			else if (name.equals(names[2]))
				properties.setPreferredPKCS7Format(PreferredPKCS7Format.decode(nodeList.item(i)));
			else if (name.equals(names[3]))
				properties.setPreferredSMIMEFormat(PreferredSMIMEFormat.decode(nodeList.item(i)));
			else if (name.equals(names[4]))
				properties.setPreferredTimeSource(PreferredTimeSource.decode(nodeList.item(i)));
			else if (name.equals(names[5]))
				properties.setDataExport(DataExport.decode(nodeList.item(i)));
		}
		// This counts every child node, text included, and runs even when the loop was skipped.
		// Only a node with no children is rejected, so whitespace-only content returns an object
		// with all fields null.
		if (nodeList.getLength() == 0)
			throw new XmlException(names[6]);
		return properties;
	}
}
