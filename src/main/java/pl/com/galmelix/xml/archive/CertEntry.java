package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.trust.ValueElement;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Dated certificate entry of a service: the digital identity and the time from which it holds.
 */
public class CertEntry extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	protected CertRef ref;
	protected ValueElement since;

	public CertRef getRef() {
		return ref;
	}

	public ValueElement getSince() {
		return since;
	}

	/**
	 * Reads the child element into this entry.
	 *
	 * @return true when the child was one of the entry's own elements
	 */
	protected boolean read(Node child) throws XmlException {
		// Callers pass only children with a local name; a null name would throw here.
		String localName = child.getLocalName();
		// A repeated element replaces the value read before it.
		if (localName.equals(names[0])) {
			ref = CertRef.parse(child);
			return true;
		}
		if (localName.equals(names[1])) {
			since = new ValueElement(child.getTextContent().trim());
			since.setNode(child);
			return true;
		}
		return false;
	}

	/**
	 * Sets the node, then offers each element child to read, which subclasses override; a child
	 * that read rejects is ignored.
	 */
	protected static void readChildren(CertEntry entry, Node node) throws XmlException {
		entry.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getLocalName() != null) {
				entry.read(children.item(i));
			}
		}
	}
}
