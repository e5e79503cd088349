package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.model.CertificateData;
import pl.com.galmelix.xml.model.CertificateElement;

/**
 * Digital identity of a service: the certificates that stand for it.
 */
public class CertRef extends CertificateEntry {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[3];

	private ArrayList<CertificateElement> name = new ArrayList<CertificateElement>();

	public ArrayList<CertificateElement> getName() {
		return name;
	}

	/**
	 * @return the first certificate of the identity, or null
	 */
	public CertificateData getData() {
		// The cast holds because collect adds only CertificateData.
		return name.isEmpty() ? null : (CertificateData) name.get(0);
	}

	@Override
	public CertificateElement getCertificateElement() {
		return getData();
	}

	public static CertRef parse(Node node) throws XmlException {
		// The node must carry the identity's element name, else an XmlException is thrown.
		if (node.getLocalName() == null || !node.getLocalName().equals(names[0])) {
			throw new XmlException(names[2]);
		}
		CertRef ref = new CertRef();
		ref.setNode(node);
		// setNode must come first: collect compares each parent with getNode to stop after one
		// level.
		ref.collect(node);
		return ref;
	}

	// certificates stand directly in the identity or one level deeper, in its identifier elements
	private void collect(Node parent) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getLocalName() == null) {
				continue;
			}
			if (child.getLocalName().equals(names[1])) {
				CertificateData data = new CertificateData();
				data.setNode(child);
				data.setValue(child.getTextContent().trim());
				name.add(data);
			} else if (parent == getNode()) {
				// Recursion runs only from the identity node, so for example identity, id, cert is
				// found but identity, id, x, cert is not.
				collect(child);
			}
		}
	}
}
