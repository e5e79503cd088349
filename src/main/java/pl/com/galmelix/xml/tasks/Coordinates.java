package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Coordinates extends AbstractXmlNode {

	public static final String tagName;
	
	private Page page = null;
	private StampLeft stampLeft = null;
	private StampWidth stampWidth = null;
	private StampBottom stampBottom = null;
	private StampHeight stampHeight = null;

	public byte[] encodeXML(String base, String encoding) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter builder = new XmlWriter(base, encoding);
		builder.writeStartTag(tagNames[6], initialized);
		if (sessionKey == null && page != null) {
			builder.writeRawBytes(page.encodeXML(base + "", encoding));
		}
		if (sessionKey == null && stampLeft != null) {
			builder.writeRawBytes(stampLeft.encodeXML(base + "", encoding));
		}
		if (sessionKey == null && stampWidth != null) {
			builder.writeRawBytes(stampWidth.encodeXML(base + "", encoding));
		}
		if (sessionKey == null && stampBottom != null) {
			builder.writeRawBytes(stampBottom.encodeXML(base + "", encoding));
		}
		if (stampHeight != null) {
			builder.writeRawBytes(stampHeight.encodeXML(base + "", encoding));
		}
		builder.writeElement(tagNames[7]);
		return builder.toByteArray();
	}

	public static Coordinates decode(Node rootNode) throws XmlException {
		String sessionKey = DataObject.getSessionKey();
		Coordinates element = new Coordinates();
		element.setNode(rootNode);
		NodeList nodeList = rootNode.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); index++) {
			if (sessionKey != null) {
				break;
			}
			if (nodeList.item(index).getLocalName() != null) {
				String localName = nodeList.item(index).getLocalName();
				boolean ok = localName.equals(tagNames[4]);
				if (ok) {
					element.setPage(Page.decode(nodeList.item(index)));
					continue;
				}
				ok = nodeList.item(index).getLocalName().equals(
						tagNames[3]);
				if (ok) {
					element.setStampLeft(StampLeft.decode(nodeList.item(index)));
					continue;
				}
				ok = nodeList.item(index).getLocalName().equals(
						tagNames[1]);
				if (ok) {
					element.setStampWidth(StampWidth.decode(nodeList
							.item(index)));
					continue;
				}
				ok = nodeList.item(index).getLocalName().equals(
						tagNames[5]);
				if (ok) {
					element.setStampBottom(StampBottom.decode(nodeList
							.item(index)));
					continue;
				}
				ok = nodeList.item(index).getLocalName().equals(
						tagNames[2]);
				if (ok) {
					element.setStampHeight(StampHeight.decode(nodeList
							.item(index)));
				}
			}
		}
		if (nodeList.getLength() == 0) {
			throw new XmlException(tagNames[0]);
		}
		return element;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public StampLeft getStampLeft() {
		return stampLeft;
	}

	public void setStampLeft(StampLeft stampLeft) {
		this.stampLeft = stampLeft;
	}

	public StampWidth getStampWidth() {
		return stampWidth;
	}

	public void setStampWidth(StampWidth stampWidth) {
		this.stampWidth = stampWidth;
	}

	public StampBottom getStampBottom() {
		return stampBottom;
	}

	public void setStampBottom(StampBottom stampBottom) {
		this.stampBottom = stampBottom;
	}

	public StampHeight getStampHeight() {
		return stampHeight;
	}

	public void setStampHeight(StampHeight stampHeight) {
		this.stampHeight = stampHeight;
	}

	private static final String[] tagNames;

	// decodes the obfuscated string table, chunk by chunk
	static {
		String[] strings = new String[8];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '(';
		int position = -1;
		int key = 88;
		boolean lastPart = false;
		while (true) {
			position++;
			if (encoded.isEmpty()) {
				break;
			}
			char[] chars = encoded.substring(position, position + chunkLength)
					.toCharArray();
			int charIndex = 0;
			do {
				int mask;
				switch (charIndex % 7) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 113;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 121;
					break;
				case 4:
					mask = 72;
					break;
				case 5:
					mask = 11;
					break;
				default:
					mask = 76;
					break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
				charIndex++;
			} while (charIndex < chars.length);
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < length) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			length = "".length();
			chunkLength = '\u000b';
			position = -1;
			key = 86;
			lastPart = true;
		}
		tagNames = strings;
		tagName = tagNames[7];
	}
}
