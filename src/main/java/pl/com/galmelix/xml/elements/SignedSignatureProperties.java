package pl.com.galmelix.xml.elements;

import java.net.URI;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.GMTTime;

public class SignedSignatureProperties extends AbstractXmlNode {

	private URI identifierUri = null;

	private GMTTime signingTime = null;
	private Range policy = null;

	public GMTTime getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(GMTTime signingTime) {
		this.signingTime = signingTime;
	}

	public Range getPolicy() {
		return policy;
	}

	public void setPolicy(Range policy) {
		this.policy = policy;
	}

	public URI getIdentifierUri() {
		return identifierUri;
	}

	public void setIdentifierUri(URI identifierUri) {
		this.identifierUri = identifierUri;
	}

	public byte[] encodeSignedProperties(String indent, String newline) {
		XmlWriter wr = new XmlWriter(indent, newline);

		wr.writeIndentedText(xmlPrefix);
		if (identifierUri != null) {
			wr.writeAttribute(tokens[3], identifierUri.toASCIIString());
		}
		wr.writeEndTag(initialized);
		wr.writeRawBytes(signingTime.encodeXML(indent + "", newline));
		wr.writeRawBytes(policy.encodeSignedProperties(indent + "", newline));
		wr.writeElement(xmlPrefix);

		return wr.toByteArray();
	}

	public static String xmlPrefix;

	public static SignedSignatureProperties decode(Node xml)
			throws XmlException
	{
		SignedSignatureProperties ssp = null;
		try {
			ssp = new SignedSignatureProperties();
			ssp.setNode(xml);
			NamedNodeMap nodeAttributes = xml.getAttributes();
			Node nodeIdentifier = null;
			nodeIdentifier = nodeAttributes
					.getNamedItem(tokens[4]);
			while ((nodeIdentifier != null)) {
				ssp.setIdentifierUri(new URI(
						nodeAttributes.getNamedItem(tokens[4]).getNodeValue()));
				break;
			}
			NodeList nodes = xml.getChildNodes();
			int i = 0;
			while (i < nodes.getLength()) {

				String localName = nodes.item(i).getLocalName();
				while ((localName != null)) {
					if (localName.equals(tokens[0])) {
						GMTTime st = GMTTime.decode(nodes.item(i));
						ssp.setSigningTime(st);
						break;
					}

					if (nodes.item(i).getLocalName().equals(Range.rangeTag)) {
						Range range = Range.decode(nodes.item(i));
						ssp.setPolicy(range);
					}

					break;
				}

				i++;
			}

		}
		catch (Exception ex) {
			throw new XmlException(
					tokens[5] + xmlPrefix + tokens[1]);
		}
		return ssp;
	}

	private static final String[] tokens = new String[6];

	static { // Token Init
		// Each packed string holds length-prefixed segments, XOR-masked with a
		// per-string key and a 7-entry rotating mask.
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = '\u0007';
		int pos = -1;
		int key = 118;
		boolean lastPart = false;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
					case 0 :
						mask = 86;
						break;
					case 1 :
						mask = 20;
						break;
					case 2 :
						mask = 115;
						break;
					case 3 :
						mask = 77;
						break;
					case 4 :
						mask = 102;
						break;
					case 5 :
						mask = 118;
						break;
					default :
						mask = 72;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			tokens[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			segmentLength = '\u0003';
			pos = -1;
			key = 105;
			lastPart = true;
		}
		xmlPrefix = tokens[2];
	}
}
