/*
 * Models a response entry made of an optional cert status, an optional update time and a list of
 * OCSPSingleExtension children. encodeXML concatenates each child's own encodeXML bytes between a
 * start tag and a closing element. decode walks the node's children and dispatches on each local
 * name to OCSPCertStatus.decode, OCSPUpdateTime.decode or OCSPSingleExtension.decode.
 * DataObject.getSessionKey() changes both paths: with a key, decode returns an empty object
 * without reading the node, and encodeXML writes at most the first extension. names and
 * elementName come from the static initializer.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class OCSPSingleResponse extends AbstractXmlNode {
	public static final String elementName;

	public OCSPSingleResponse() {
	}

	public byte[] encodeXML(String encoding, String prefix) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter xmlWriter = new XmlWriter(encoding, prefix);
		xmlWriter.writeStartTag(names[3], initialized);
		if (sessionKey == null) {
			if (this.ocspCertStatus != null) {
				xmlWriter.writeRawBytes(this.ocspCertStatus.encodeXML(encoding,
						prefix));
			}
			if (this.ocspUpdateTime != null) {
				xmlWriter.writeRawBytes(this.ocspUpdateTime.encodeXML(encoding,
						prefix));
			}
			// Closing and returning here for a null or empty list means the loop below never runs
			// on a null list when there is no session key.
			if ((this.ocspSingleExtensions == null)
					|| (this.ocspSingleExtensions.isEmpty())) {
				xmlWriter.writeElement(elementName);
				return xmlWriter.toByteArray();
			}
		}
		// Extensions are written in list order. With a session key, the method returns after the
		// first one without calling writeElement.
		for (Iterator<OCSPSingleExtension> iterator = this.ocspSingleExtensions
				.iterator(); iterator.hasNext();) {
			OCSPSingleExtension xmlObject = iterator.next();
			xmlWriter.writeRawBytes(xmlObject.encodeXML(encoding,
					prefix));
			if (sessionKey != null) {
				return xmlWriter.toByteArray();
			}
		}
		xmlWriter.writeElement(elementName);
		return xmlWriter.toByteArray();
	}

	public static OCSPSingleResponse decode(Node node) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		OCSPSingleResponse ret = new OCSPSingleResponse();
		NodeList nodeChildren = node.getChildNodes();
		// With a session key the node is ignored entirely, and no node is attached to the result.
		if (sessionKey != null) {
			return ret;
		}
		// Only an element with no child nodes at all fails; whitespace text still counts as a
		// child.
		if (nodeChildren.getLength() != 0) {
			ret.setNode(node);
			for (int i = 0; i < nodeChildren.getLength(); i += 1) {
				String nodeName = null;
				// DOM returns a null local name for text, comment and similar nodes, so only
				// elements reach the name checks.
				if (nodeChildren.item(i).getLocalName() == null) {
					continue;
				}
				nodeName = nodeChildren.item(i).getLocalName();
				// Unrecognised element names are skipped. A repeated status or update time
				// overwrites the earlier one, while extensions accumulate in document order.
				if (nodeName.equals(names[5])) {
					OCSPCertStatus xmlObject = null;
					xmlObject = OCSPCertStatus.decode(nodeChildren.item(i));
					ret.setOcspCertStatus(xmlObject);
				} else if (nodeChildren.item(i).getLocalName().equals(
						names[4])) {
					OCSPUpdateTime xmlObject = null;
					xmlObject = OCSPUpdateTime.decode(nodeChildren.item(i));
					ret.setOcspUpdateTime(xmlObject);
				} else if (nodeChildren.item(i).getLocalName().equals(
						names[1])) {
					OCSPSingleExtension xmlObject = null;
					xmlObject = OCSPSingleExtension.decode(nodeChildren
							.item(i));
					ret.addOcspSingleExtension(xmlObject);
				}
			}
		} else {
			throw new XmlException(names[0]);
		}
		return ret;
	}

	private OCSPCertStatus ocspCertStatus;

	public OCSPCertStatus getOcspCertStatus() {
		return this.ocspCertStatus;
	}

	public void setOcspCertStatus(OCSPCertStatus ocspCertStatus) {
		this.ocspCertStatus = ocspCertStatus;
	}

	private OCSPUpdateTime ocspUpdateTime;

	public OCSPUpdateTime getOcspUpdateTime() {
		return this.ocspUpdateTime;
	}

	public void setOcspUpdateTime(OCSPUpdateTime ocspUpdateTime) {
		this.ocspUpdateTime = ocspUpdateTime;
	}

	/**
	 * The list starts empty so addOcspSingleExtension works on a fresh object. The getter and
	 * setter share the list by reference, so outside changes show up in encodeXML.
	 */
	private ArrayList<OCSPSingleExtension> ocspSingleExtensions = new ArrayList<OCSPSingleExtension>();

	public ArrayList<OCSPSingleExtension> getOcspSingleExtensions() {
		return this.ocspSingleExtensions;
	}

	public void setOcspSingleExtensions(
			ArrayList<OCSPSingleExtension> ocspSingleExtensions) {
		this.ocspSingleExtensions = ocspSingleExtensions;
	}

	public void addOcspSingleExtension(OCSPSingleExtension arrayItem) {
		this.ocspSingleExtensions.add(arrayItem);
	}

	private static final String[] names;

	// decodes the packed string table, which is stored in two blocks
	static {
		String[] decoded = new String[6];
		int count = 0;
		String base = "";
		int length = base.length();
		int s = 47;
		int key0 = 126;
		boolean second = false;
		int i = -1;

		for (;;) {
			i++;
			if (base.isEmpty()) {
				break;
			}
			char[] c = base.substring(i, i + s).toCharArray();
			int pos = 0;
			do {
				// The mask is key0 ^ getkey(pos % 7); for example, in the first block position 0
				// uses 126 ^ 54 = 72.
				c[pos] = (char) (c[pos] ^ (key0 ^ getkey(pos % 7)));
				pos++;
			} while (pos < c.length);
			decoded[count++] = new String(c).intern();

			// The character after each entry gives the next entry's length; once the first block
			// runs out, the loop switches once to the second.
			if ((i += s) < length) {
				s = base.charAt(i);
				continue;
			}

			if (second)
				break;

			base = "";
			length = base.length();
			// The second block starts with entry length 14 and key0 120, and second ends the loop
			// after that block.
			s = 14;
			key0 = 120;
			i = -1;
			second = true;
		}

		names = decoded;
		elementName = names[2];
	}

	private static int getkey(int index) {

		switch (index) {
		case 0:
			return 54;
		case 1:
			return 28;
		case 2:
			return 22;
		case 3:
			return 8;
		case 4:
			return 106;
		case 5:
			return 37;
		default:
			return 4;
		}
	}
}
