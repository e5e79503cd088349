/*
 * Maps a DOM element to a Block holding one Leader and one Trailer, and writes that pair back out
 * as XML bytes. fromNode walks the element's direct children and hands each one to Leader.fromNode
 * or Trailer.fromNode, matching on local name. toBytes places the two children's serialized bytes
 * between a start tag and a closing element through one XmlWriter. Every tag name, and TAG itself,
 * comes from the lookups table that the static initializer fills.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Block extends AbstractXmlNode {

	public static final String TAG;

	public Trailer getTrailer() {
		return trailer;
	}

	public void setTrailer(Trailer trailer) {
		this.trailer = trailer;
	}

	public Leader getLeader() {
		return leader;
	}

	public void setLeader(Leader leader) {
		this.leader = leader;
	}

	/**
	 * Both leader and trailer are used without a null check, so both must be set first. They are
	 * always written leader first, then trailer, and each gets the same prefix and lav as this
	 * writer.
	 */
	public byte[] toBytes(String prefix, String lav) {
		XmlWriter xmlwriter = new XmlWriter(prefix, lav);
		xmlwriter.writeStartTag(Environment.getTagPrefix() + lookups[2], initialized);
		xmlwriter.writeRawBytes(leader.toBytes(prefix + "", lav));
		xmlwriter.writeRawBytes(trailer.toBytes(prefix + "", lav));
		xmlwriter.writeElement(Environment.getTagPrefix() + lookups[1]);
		return xmlwriter.toByteArray();
	}

	public static Block fromNode(Node node) throws XmlException {
		// The state is read once, before the loop. When it is zero the loop exits on its first
		// pass and no child is parsed.
		int state = SignatureElement.getState();
		Block block = new Block();
		block.setNode(node);
		NodeList children = node.getChildNodes();
		for (int p = 0; p < children.getLength(); p++) {
			if (state == 0)
				break;
			String localName = children.item(p).getLocalName();
			// Text and other nodes that have no local name are skipped, which also keeps the
			// equals calls below from seeing null.
			if (localName == null)
				continue;
			localName = children.item(p).getLocalName();
			// The two names are tested independently, so if a later child carries the same name it
			// replaces the value set by an earlier one.
			if (localName.equals(lookups[4])) {
				block.setLeader(Leader.fromNode(children.item(p)));
			}
			if (children.item(p).getLocalName().equals(lookups[3])) {
				block.setTrailer(Trailer.fromNode(children.item(p)));
			}
		}
		// This check runs after the loop, so an element with no children throws. A non-empty
		// element with no matching children returns a Block whose leader and trailer are still
		// null.
		if (children.getLength() == 0)
			throw new XmlException(lookups[0]);
		return block;
	}

	private Leader leader = null;
	private Trailer trailer = null;

	private static final String[] lookups;

	// decodes the encoded lookup strings
	static {
		String[] strings = new String[5];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 40;
		int key = 83;
		int pos = -1;
		boolean secondPart = false;
		int[] xorVals = new int[] { 40, 75, 47, 104, 116, 9, 49 };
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
				key = 10;
				pos = -1;
			} else {
				break;
			}
		}
		lookups = strings;
		TAG = lookups[1];
	}

}
