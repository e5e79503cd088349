package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * Block listing the elements of one kind: providers, their services, the history
 * of a service or its extensions.
 */
public class ServiceInfoBlock extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[5];

	/**
	 * The list mixes kinds, so callers must check each item's type.
	 */
	private ArrayList<AbstractXmlNode> name = new ArrayList<AbstractXmlNode>();

	public ArrayList<AbstractXmlNode> getName() {
		return name;
	}

	public static ServiceInfoBlock parse(Node node) throws XmlException {
		if (node.getLocalName() == null) {
			throw new XmlException(names[4]);
		}
		ServiceInfoBlock block = new ServiceInfoBlock();
		block.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			if (localName == null) {
				continue;
			}
			// Items keep document order across kinds; unknown children are skipped.
			if (localName.equals(names[0])) {
				block.name.add(ProviderRecord.parse(child));
			} else if (localName.equals(names[1])) {
				block.name.add(ServiceRecord.parse(child));
			} else if (localName.equals(names[2])) {
				block.name.add(ServiceDetail.parse(child));
			} else if (localName.equals(names[3])) {
				// TextValue.parse checks the name again and throws when it differs.
				block.name.add(TextValue.parse(child));
			}
		}
		return block;
	}
}
