package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;

import pl.com.galmelix.trust.ValueElement;
import pl.com.galmelix.xml.XmlException;

/**
 * Information of a service, current or from its history: type, names, identity, status,
 * the time from which the status holds, and the extensions.
 */
public class ServiceDetail extends CertEntry {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[6];

	private Footer code;
	private ValueElement title;
	private ValueElement status;
	private ServiceInfoBlock ext;
	private String flag;

	public Footer getCode() {
		return code;
	}

	public ValueElement getTitle() {
		return title;
	}

	public ValueElement getStatus() {
		return status;
	}

	public ServiceInfoBlock getExt() {
		return ext;
	}

	public String getFlag() {
		return flag;
	}

	@Override
	protected boolean read(Node child) throws XmlException {
		// The entry's own elements are tried first, so a name known to both classes is read by
		// CertEntry.
		if (super.read(child)) {
			return true;
		}
		String localName = child.getLocalName();
		if (localName.equals(names[0])) {
			title = new ValueElement(child.getTextContent().trim());
			title.setNode(child);
		} else if (localName.equals(names[1])) {
			code = Footer.fromNode(child);
		} else if (localName.equals(names[2])) {
			status = new ValueElement(child.getTextContent().trim());
			status.setNode(child);
		} else if (localName.equals(names[3])) {
			ext = ServiceInfoBlock.parse(child);
		} else if (localName.equals(names[4])) {
			flag = child.getTextContent().trim();
		} else {
			// Unknown children are left unread; readChildren ignores the result.
			return false;
		}
		return true;
	}

	public static ServiceDetail parse(Node node) throws XmlException {
		if (node.getLocalName() == null) {
			// Only a node without a local name is refused; the element name is not checked.
			throw new XmlException(names[5]);
		}
		ServiceDetail detail = new ServiceDetail();
		// readChildren sets the node before reading the children.
		readChildren(detail, node);
		return detail;
	}
}
