/*
 * Converts between a DOM element and a Record that holds an optional title attribute, an optional
 * header Section, a list of Items and an optional Footer. fromNode reads the title and then sorts
 * the direct children into those fields by local name. toBytes writes a start tag carrying the
 * title, then the header, the items in list order, the footer and a closing element. Both methods
 * read SignatureElement.getState() once, and most of their steps run only when it is nonzero. Tag
 * and attribute names come from lookups.
 */
package pl.com.galmelix.xml.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Record extends AbstractXmlNode {

	public static final String TAG;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public Section getHeader() {
		return header;
	}

	public void setHeader(Section header) {
		this.header = header;
	}

	public byte[] toBytes(String prefix, String lav) {
		// When the state is zero, toBytes skips the title attribute, the end of the start tag, the
		// header and the items. Only the footer and the closing element then follow the indented
		// text.
		int state = SignatureElement.getState();
		XmlWriter writer = new XmlWriter(prefix, lav);
		writer.writeIndentedText(Environment.getTagPrefix() + lookups[0]);
		if (state != 0) {
			if (title != null)
				writer.writeAttribute(lookups[1], title);
			writer.writeEndTag(initialized);
		}
		if (state != 0) {
			if (header != null)
				writer.writeRawBytes(header.toBytes(prefix + "", lav));
		}
		// The null test guards against setItems having replaced the list with null. Items keep
		// their list order in the output.
		if (state != 0 && items != null) {
			for (Item _child : items)
				writer.writeRawBytes(_child.toBytes(prefix + "", lav));
		}
		if (footer != null)
			writer.writeRawBytes(footer.toBytes(prefix + "", lav));
		writer.writeElement(Environment.getTagPrefix() + lookups[4]);
		return writer.toByteArray();
	}

	public static Record fromNode(Node node) throws XmlException {
		Record record = new Record();
		int state = SignatureElement.getState();
		record.setNode(node);
		NamedNodeMap attributes = node.getAttributes();
		// With a nonzero state, the title is read only when this attribute is present. parent is
		// then reset to node, so the scan below walks this element's own children. With a zero
		// state, parent keeps the attribute node.
		Node parent = attributes.getNamedItem(lookups[5]);
		if (state != 0) {
			if (parent != null)
				record.setTitle(attributes.getNamedItem(lookups[1]).getNodeValue());
			parent = node;
		}
		NodeList children = parent.getChildNodes();
		for (int index = 0; index < children.getLength(); index++) {
			String localName = children.item(index).getLocalName();
			if (state != 0) {
				if (localName == null)
					continue;
				localName = children.item(index).getLocalName();
				// A header, item or footer that appears more than once leaves the last header and
				// footer, while every item is appended in document order. getItems returns the
				// field's own list, so add fills the record directly.
				if (localName.equals(lookups[6])) {
					record.setHeader(Section.fromNode(children.item(index)));
				} else if (children.item(index).getLocalName().equals(lookups[2])) {
					record.getItems().add(Item.fromNode(children.item(index)));
				} else if (children.item(index).getLocalName().equals(lookups[3])) {
					record.setFooter(Footer.fromNode(children.item(index)));
				}
				continue;
			}
			// with a zero state only the first child is looked at
			if (localName.equals(lookups[6]))
				record.setFooter(Footer.fromNode(children.item(index)));
			break;
		}
		return record;
	}

	public Footer getFooter() {
		return footer;
	}

	public void setFooter(Footer footer) {
		this.footer = footer;
	}

	private Section header = null;
	/**
	 * The list starts as an empty ArrayList so that fromNode can append to it without creating it
	 * first.
	 */
	private List<Item> items = new ArrayList<Item>();
	private Footer footer = null;
	private String title = null;

	private static final String[] lookups;

	// decodes the encoded lookup strings
	static {
		String[] strings = new String[7];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 7;
		int key = 23;
		int pos = -1;
		boolean secondPart = false;
		int[] xorVals = new int[] { 33, 109, 15, 21, 116, 5, 84 };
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
				chunkLength = 2;
				key = 11;
				pos = -1;
			} else {
				break;
			}
		}
		lookups = strings;
		TAG = lookups[4];
	}

}
