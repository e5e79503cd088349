package pl.com.galmelix.xml.tasks;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class TimeStamp extends AbstractTimeStamp {
	private static final String[] STRINGS;
	
	static {
		// Decodes the string table, stored as two blobs of length-prefixed chunks
		String[] strings = new String[7];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u0017';
		int pos = -1;
		int seed = 46;
		boolean lastBlob = false;
		while (true) {
			pos++;
			if (blob.isEmpty()) {
				break;
			}
			char[] buffer = blob.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int key;
				switch (k % 7) {
					case 0:
						key = 121;
						break;
					case 1:
						key = 110;
						break;
					case 2:
						key = 55;
						break;
					case 3:
						key = 27;
						break;
					case 4:
						key = 43;
						break;
					case 5:
						key = 5;
						break;
					default:
						key = 17;
				}
				buffer[k] = (char) (buffer[k] ^ (seed ^ key));
				k++;
			} while (k < buffer.length);
			strings[count++] = new String(buffer).intern();
			pos += chunkLength;
			if (pos < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob)
				break;
			blob = "";
			blobLength = "".length();
			chunkLength = '\u0003';
			pos = -1;
			seed = 9;
			lastBlob = true;
		}
		STRINGS = strings;
	}
	
	public static final String TAG_NAME = STRINGS[1];
	
	public static TimeStamp decode(Node node) throws XmlException {
		TimeStamp result = new TimeStamp();
		String sessionKey = DataObject.getSessionKey();
		result.setNode(node);
		NamedNodeMap attrs = node.getAttributes();
		Node uriAttr = attrs.getNamedItem(STRINGS[5]);
		if (uriAttr != null) {
			try {
				result.setURI(new URI(
					attrs.getNamedItem(STRINGS[2]).getNodeValue()));
			} catch (URISyntaxException e) {
				throw new XmlException(e.getMessage(), e);
			}
		}
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i<childNodes.getLength(); i++) {
			if (sessionKey != null)
				break;
			String localName = childNodes.item(i).getLocalName();
			if (localName == null)
				continue;
			
			boolean result0 = localName.equals(STRINGS[3]);
			if (result0) {
				GMTTime value = GMTTime.decode(childNodes.item(i));
				result.setGMTTime(value);
				continue;
			}
			
			boolean result1 = childNodes.item(i).getLocalName().
				equals(STRINGS[0]);
			if (result1) {
				TimeStampingCertificate value =
					TimeStampingCertificate.decode(childNodes.item(i));
				result.setTimeStampingCertificate(value);
			}
		}
		if (childNodes.getLength() == 0)
			throw new XmlException(STRINGS[6]);
		return result;
	}
	
	@Override
	public byte[] encodeXML(String depth, String aEncoding) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter writer = new XmlWriter(depth, aEncoding);
		writer.writeIndentedText(STRINGS[4]);
		if (sessionKey != null)
			return writer.toByteArray();
		if (uri!= null) {
			writer.writeAttribute(STRINGS[2], uri.toASCIIString());
		}
		writer.writeEndTag(initialized);
		writer.writeRawBytes(gmtTime.encodeXML(depth + "", aEncoding));
		writer.writeRawBytes(timeStampingCertificate.encodeXML(depth + "", aEncoding));
		writer.writeElement(TimeStamp.STRINGS[1]);
		return writer.toByteArray();
	}
}
