package pl.com.galmelix.xml.tasks.request;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.tasks.Base64Binary;
import pl.com.galmelix.xml.tasks.DataObject;
import pl.com.galmelix.xml.tasks.URI;

/**
 * Data of one item of a signed collection: given by its URI or carried as Base64.
 */
public class SignedReference extends DataObject {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[4];

	public byte[] encode(String prefix, String uri) {
		return encodeXML(names[0], prefix, uri);
	}

	public static SignedReference parse(Node node) throws XmlException {
		SignedReference reference = new SignedReference();
		reference.setNode(node);
		NodeList children = node.getChildNodes();
		// Every child is read, with no session key or guard check; an element may hold both a URI
		// and Base64 data.
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(names[1])) {
				reference.setURI(URI.decode(children.item(i)));
			} else if (localName.equals(names[2])) {
				reference.setBase64Binary(Base64Binary.decode(children.item(i)));
			}
		}
		// Any child node, whitespace text included, passes; only an element with no children at
		// all is rejected.
		if (children.getLength() == 0) {
			throw new XmlException(names[3]);
		}
		return reference;
	}
}
