/*
 * Builds an XmlBlock from a DOM element whose local name matches a decoded key, copying two
 * attributes into name and title and passing recognised child elements to the ServiceInfoBlock,
 * Footer and Part parsers. A null node or a node with another name raises an XmlException. The ten
 * keys are decoded at class load by two unpack calls, the second continuing at the count the first
 * returned, so its chunks land after the first call's.
 */
package pl.com.galmelix.xml.archive;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.model.Part;

public class XmlBlock extends AbstractXmlNode {
	public static final String TAG_NAME;
	/**
	 * These empty defaults remain when the matching attribute is absent, so a parsed block has
	 * non-null name and title unless a setter later stores null.
	 */
	private String name = "";
	private String title = "";
	private Part options = null;
	private ServiceInfoBlock header = null;
	private Footer footer = null;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Part getOptions() {
		return options;
	}

	public void setOptions(Part options) {
		this.options = options;
	}

	public ServiceInfoBlock getHeader() {
		return header;
	}

	public void setHeader(ServiceInfoBlock header) {
		this.header = header;
	}

	public Footer getFooter() {
		return footer;
	}

	public void setFooter(Footer footer) {
		this.footer = footer;
	}

	static public XmlBlock fromNode(final Node node) throws Exception {
		if (node != null && node.getLocalName() != null && node.getLocalName().equals(keys[8])) {
			final XmlBlock res = new XmlBlock();
			res.setNode(node);
			final NamedNodeMap map = node.getAttributes();
			Node v = map.getNamedItem(keys[0]);
			if (v != null)
				res.setName(map.getNamedItem(keys[6]).getNodeValue());
			v = map.getNamedItem(keys[3]);
			if (v != null)
				res.setTitle(map.getNamedItem(keys[9]).getNodeValue());
			NodeList cc = node.getChildNodes();
			// Children with a null local name, such as text or comment nodes, are skipped; if a
			// child name repeats, the last occurrence overwrites the earlier result.
			for (int i = 0; i < cc.getLength(); ++i) {
				final String name = cc.item(i).getLocalName();
				if (name == null)
					continue;
				if (name.equals(keys[4])) {
					res.setHeader(ServiceInfoBlock.parse(cc.item(i)));
				} else if (cc.item(i).getLocalName().equals(keys[2])) {
					res.setFooter(Footer.fromNode(cc.item(i)));
				} else if (cc.item(i).getLocalName().equals(keys[5])) {
					res.setOptions(Part.parse(cc.item(i)));
				}
			}
			return res;
		}
		throw new XmlException(keys[7]);
	
	}
	
    private static final String[] keys;
    
    // Strings are kept encoded and decoded once when the class is loaded.
    static {
    	String[] values = new String[10];
    	// Keys from the first packed string start at index 0; the second call starts at the
    	// returned count, so the array fills in order without gaps.
    	int count = unpack("", 2, 82, values, 0);
    	unpack("", 22, 6, values, count);
    	keys = values;
    	TAG_NAME = keys[1];
    }

    // Decodes the length-prefixed chunks of a packed string into the array, returns the new count.
    private static int unpack(String packed, int firstLength, int key, String[] into, int count) {
    	int chunkLength = firstLength;
    	int pos = 0;
    	while (true) {
    		if (packed.isEmpty()) {
    			return count;
    		}
    		into[count++] = decode(packed.substring(pos, pos + chunkLength), key);
    		pos += chunkLength;
    		// After the first chunk, each chunk is preceded by one char whose code is its length;
    		// with firstLength 3, a char of code 2 at index 3 makes the next chunk indices 4 and
    		// 5.
    		if (pos >= packed.length())
    			return count;
    		chunkLength = packed.charAt(pos);
    		pos++;
    	}
    }

    private static String decode(String chunk, int key) {
    	final int[] mask = { 99, 2, 127, 30, 45, 59, 121 };
    	char[] chars = chunk.toCharArray();
    	int i = 0;
    	while (i < chars.length) {
    		// With key 82 the first char of each chunk is XORed with 82 ^ 99 = 49; every seventh
    		// char reuses that value.
    		chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
    		i++;
    	}
    	return new String(chars).intern();
    }
}
