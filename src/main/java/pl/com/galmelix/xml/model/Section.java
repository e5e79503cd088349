/*
 * Maps a DOM element to a Section that wraps a single Block, and serializes it back as a start
 * tag, the block's bytes and a closing element. fromNode reads SignatureElement.checkState() once
 * and walks the element's children only when the result is zero. Each matching child goes to
 * Block.fromNode, which in turn parses the leader and trailer. Record calls Section.fromNode for
 * its header, so Section sits between Record and Block. Tag names come from lookups.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Section extends AbstractXmlNode {

	public static final String TAG;

	public Block getBlock() {
		return block;
	}

	public void setBlock(Block block) {
		this.block = block;
	}

	/**
	 * block must be set, because it is written without a null check. Its bytes use the same prefix
	 * and lav as this writer.
	 */
	public byte[] toBytes(String prefix, String lav) {
		XmlWriter xmlwriter = new XmlWriter(prefix, lav);
		xmlwriter.writeStartTag(Environment.getTagPrefix() + lookups[3], initialized);
		xmlwriter.writeRawBytes(block.toBytes(prefix + "", lav));
		xmlwriter.writeElement(Environment.getTagPrefix() + lookups[2]);
		return xmlwriter.toByteArray();
	}

	public static Section fromNode(Node node) throws XmlException {
		int state = SignatureElement.checkState();
		Section section = new Section();
		section.setNode(node);
		NodeList children = node.getChildNodes();
		for (int p = 0; p < children.getLength(); p++) {
			// In Block a zero state stops the scan, but here a nonzero state does. With zero,
			// every child is examined.
			if (state != 0)
				break;
			String localName = children.item(p).getLocalName();
			if (localName == null)
				continue;
			localName = children.item(p).getLocalName();
			// If several children match, each one is parsed and the last one becomes the block.
			if (localName.equals(lookups[1]))
				section.setBlock(Block.fromNode(children.item(p)));
		}
		// A childless element throws. A non-empty element with no matching child returns a Section
		// with a null block, which must get setBlock before toBytes is called.
		if (children.getLength() == 0)
			throw new XmlException(lookups[0]);
		return section;
	}

	private Block block = null;

	private static final String[] lookups;

	// decodes the encoded lookup strings
	static {
		String[] strings = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 37;
		int key = 91;
		int pos = -1;
		boolean secondPart = false;
		int[] xorVals = new int[] { 13, 27, 8, 90, 72, 66, 51 };
		while (true) {
			if (data.isEmpty()) {
				break;
			}
			char[] chars = data.substring(++pos, pos + chunkLength).toCharArray();
			int n = 0;
			do {
				chars[n] = (char) (chars[n] ^ (key ^ xorVals[n % xorVals.length]));
				n++;
			} while (n < chars.length);
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
			} else if (!secondPart) {
				secondPart = true;
				data = "";
				dataLength = data.length();
				chunkLength = 8;
				key = 33;
				pos = -1;
			} else {
				break;
			}
		}
		lookups = strings;
		TAG = lookups[2];
	}

}
