/*
 * Models a certificate data element as a list of certificate entries. fromNode keeps each child
 * whose local name matches the certificate tag, and toBytes writes them back in list order between
 * start and end tags named with the shared signature prefix.
 */
package pl.com.galmelix.xml.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * One certificate data entry of a key info record: the certificates it holds.
 */
public class Item extends AbstractXmlNode {

	public static final String TAG = "X509Data";

	private final List<CertificateElement> certificates = new ArrayList<CertificateElement>();

	public List<CertificateElement> getCertificates() {
		return certificates;
	}

	public byte[] toBytes(String indent, String encoding) {
		String name = Environment.getTagPrefix() + TAG;
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeStartTag(name, initialized);
		for (CertificateElement certificate : certificates)
			writer.writeRawBytes(certificate.toBytes(indent + "", encoding));
		writer.writeElement(name);
		return writer.toByteArray();
	}

	public static Item fromNode(Node node) throws XmlException {
		Item item = new Item();
		item.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Children are matched by local name only, so a certificate element in any namespace
			// is kept. Text nodes have a null local name and are skipped.
			if (CertificateElement.TAG.equals(children.item(i).getLocalName()))
				item.certificates.add(CertificateElement.fromNode(children.item(i)));
		}
		return item;
	}
}
