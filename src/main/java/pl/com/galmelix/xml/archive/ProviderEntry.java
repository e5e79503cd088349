package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

/**
 * Pointer to another list: its location, the identities that sign it and its additional information.
 * The identities are the entries of this certificate list.
 */
public class ProviderEntry extends CertificateList {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[5];

	private String country = "";
	private ArrayList<AdditionalInfo> services = new ArrayList<AdditionalInfo>();
	private ArrayList<CertRef> servicesInfo = new ArrayList<CertRef>();

	/**
	 * @return location of the pointed list
	 */
	public String getCountry() {
		return country;
	}

	public ArrayList<AdditionalInfo> getServices() {
		return services;
	}

	public ArrayList<CertRef> getServicesInfo() {
		return servicesInfo;
	}

	public static ProviderEntry parse(Node node) throws XmlException {
		// Only a node without a local name is refused; the element name is not checked.
		if (node.getLocalName() == null) {
			throw new XmlException(names[4]);
		}
		ProviderEntry entry = new ProviderEntry();
		entry.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(names[0])) {
				// A repeated location replaces the earlier one.
				entry.country = child.getTextContent().trim();
			} else if (localName.equals(names[1]) || localName.equals(names[2])) {
				// the identities, or the information blocks, stand inside a grouping element
				NodeList items = child.getChildNodes();
				for (int j = 0; j < items.getLength(); j++) {
					Node item = items.item(j);
					if (item.getLocalName() == null) {
						continue;
					}
					// The branch depends on the grouping element, not the item, so every element
					// in the identity group must be an identity, else CertRef.parse throws.
					if (localName.equals(names[1])) {
						CertRef ref = CertRef.parse(item);
						entry.servicesInfo.add(ref);
						// Each identity goes into both lists, so getServicesInfo and getEntries
						// hold the same objects.
						entry.getEntries().add(ref);
					} else if (item.getLocalName().equals(names[3])) {
						entry.services.add(AdditionalInfo.parse(item));
					}
				}
			}
		}
		return entry;
	}
}
