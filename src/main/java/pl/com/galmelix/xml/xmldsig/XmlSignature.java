package pl.com.galmelix.xml.xmldsig;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.dom.CertificateValues;
import pl.com.galmelix.xml.dom.OcspValues;

public class XmlSignature extends AbstractXmlNode {
	public final static String namespaceUri;

	public static String prefix;

	private OcspValues signatureInfo = null;

	private CertificateValues keyInfo = null;

	private URI uri = null;

	private String nodeId = null;

	private static final String[] messages;

	static {
		String[] tokens = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0005';
		int offset = -1;
		int key = 11;
		boolean lastPart = false;
		// Every chunk after the first is preceded by its length
		while (true) {
			offset++;
			if (packed.isEmpty()) {
				break;
			}
			tokens[count++] = decode(packed.substring(offset, offset + chunkLength), key);
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0010';
			offset = -1;
			key = 126;
			lastPart = true;
		}
		messages = tokens;

		namespaceUri = messages[3];

		prefix = messages[1];
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 36;
				break;
			case 1:
				mask = 111;
				break;
			case 2:
				mask = 55;
				break;
			case 3:
				mask = 38;
				break;
			case 4:
				mask = 126;
				break;
			case 5:
				mask = 43;
				break;
			default:
				mask = 90;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		}
		return new String(chars).intern();
	}

	/**
	 * @return the nodeId
	 */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * @param nodeId the nodeId to set
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the uri
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * @return the keyInfo
	 */
	public CertificateValues getKeyInfo() {
		return keyInfo;
	}

	/**
	 * @param keyInfo the keyInfo to set
	 */
	public void setKeyInfo(CertificateValues keyInfo) {
		this.keyInfo = keyInfo;
	}

	/**
	 * @return the signatureInfo
	 */
	public OcspValues getSignatureInfo() {
		return signatureInfo;
	}

	/**
	 * @param signatureInfo the signatureInfo to set
	 */
	public void setSignatureInfo(OcspValues signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	public byte[] sign(String ns, String indent, String lineBreak) {
		return serialize(ns, messages[7], indent, lineBreak);
	}

	public byte[] serialize(String ns, String tkLink, String indent, String lineBreak) {
		XmlWriter xw = new XmlWriter(indent, lineBreak);

		xw.writeIndentedText(messages[9] + tkLink);

		xw.writeAttribute(messages[0] + "" + (messages[9].substring(0, messages[9].length() - 1)), messages[12]);

		// Optional attributes (id, uri)
		if (getNodeId() != null) {
			xw.writeAttribute(messages[6], getNodeId());
		}

		if (getUri() != null) {
			xw.writeAttribute(messages[8], getUri().toASCIIString());
		}

		xw.writeEndTag(true);

		// Nested elements
		if (keyInfo != null) {
			xw.writeRawBytes(keyInfo.sign(ns, indent + "", lineBreak));
		}

		if (signatureInfo != null) {
			xw.writeRawBytes(signatureInfo.sign(ns, indent + "", lineBreak));
		}

		// Closing tag
		xw.writeElement(messages[9] + tkLink);

		return xw.toByteArray();
	}

	public static XmlSignature parse(Node node, int index) throws XmlException {
		XmlSignature xs = new XmlSignature();

		xs.setNode(node);
		xs.setIndex(index);

		NamedNodeMap attributes = node.getAttributes();
		Node n = attributes.getNamedItem(messages[5]);

		try {
			if (n != null) {
				xs.setNodeId(attributes.getNamedItem(messages[6]).getNodeValue());
			}
			n = attributes.getNamedItem(messages[4]);

			if (n != null) {
				xs.setUri(new URI(attributes.getNamedItem(messages[8]).getNodeValue()));
			}
			n = node;

			NodeList children = n.getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				String name = children.item(i).getLocalName();

				// Nodes without a local name (text, comments) are skipped
				if (name == null) {
					continue;
				}

				if (name.equals(messages[11])) {
					xs.setSignatureInfo(OcspValues.parse(children.item(i), index));
				} else if (children.item(i).getLocalName().equals(messages[2])) {
					xs.setKeyInfo(CertificateValues.parse(children.item(i), index));
				}
			}

			if (children.getLength() == 0) {
				throw new XmlException(messages[10]);
			}
		} catch (URISyntaxException e) {
			throw new XmlException(e.getMessage(), e);
		}

		return xs;
	}
}
