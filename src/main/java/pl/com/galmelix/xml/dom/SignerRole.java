/*
 * Holds the roles a signer claims and writes or reads them as one XML element. serialize wraps the
 * claimed roles' own bytes, when set, between start and end tags named by getElementName, which a
 * subclass can override to change the tag. The generic read fills an instance it is given, so a
 * subclass reuses the same child walk and gets its own type back; parse uses it for this class.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The roles the signer claims.
 */
public class SignerRole extends AbstractXmlNode {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[1];

	private SecondaryItemList claimedRoles = null;

	public SecondaryItemList getClaimedRoles() {
		return claimedRoles;
	}

	public void setClaimedRoles(SecondaryItemList claimedRoles) {
		this.claimedRoles = claimedRoles;
	}

	protected String getElementName() {
		return names[0];
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		// Both tags come from getElementName, so an override changes the start and end tag
		// together.
		xmlWriter.writeStartTag(prefix + getElementName(), initialized);
		if (claimedRoles != null) {
			xmlWriter.writeRawBytes(claimedRoles.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + getElementName());
		return xmlWriter.toByteArray();
	}

	/**
	 * Generic over T so a subclass passes its own instance and gets it back typed; children with
	 * other names are ignored and a repeated claimed-roles child replaces the earlier one.
	 */
	protected static <T extends SignerRole> T read(T target, Node node, int index) throws XmlException {
		target.setNode(node);
		target.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName != null && localName.equals(SecondaryItemList.TAG)) {
				target.setClaimedRoles(SecondaryItemList.parse(children.item(i), index));
			}
		}
		return target;
	}

	public static SignerRole parse(Node node, int index) throws XmlException {
		return read(new SignerRole(), node, index);
	}
}
