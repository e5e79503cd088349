/*
 * Builds an XmlSection from a DOM element at level 1 by scanning its direct children and passing
 * those whose local names match decoded keys to the Summary, Details and SectionList parsers, also
 * at level 1. Unlike the block parser, it does not check the element's own name before parsing.
 * The keys and public tag name are decoded once at class load by two unpack calls that fill one
 * array in sequence.
 */
package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.dom.AbstractSection;
import pl.com.galmelix.xml.dom.Details;
import pl.com.galmelix.xml.dom.SectionList;
import pl.com.galmelix.xml.dom.Summary;

public class XmlSection extends AbstractSection {

	public static final String TAG_NAME;

	private Summary summary = null;
	private Details details = null;
	private SectionList content = null;
	
	@Override
	public Details getDetails() {
		return details;
	}

	@Override
	public void setDetails(Details details) {
		this.details = details;
	}

	@Override
	public SectionList getContent() {
		return content;
	}

	@Override
	public void setContent(SectionList content) {
		this.content = content;
	}

	@Override
	public Summary getSummary() {
		return summary;
	}
	
	@Override
	public void setSummary(Summary summary) {
		this.summary = summary;
	}

	
	static public XmlSection fromNode(final Node node) throws XmlException {
		XmlSection res = new XmlSection();
		res.setNode(node);
		res.setLevel(1);
		final NodeList cc = node.getChildNodes();
		for (int i = 0; i < cc.getLength(); ++i) {
			final String name = cc.item(i).getLocalName();
			if (name == null)
				continue;
			// The three tests are separate ifs rather than an else chain, so a child is checked
			// against every key, and a repeated child name replaces the earlier result.
			if (name.equals(keys[3])) {
				res.setSummary(Summary.parse(cc.item(i), 1));
			}
			if (cc.item(i).getLocalName().equals(keys[1])) {
				res.setDetails(Details.parse(cc.item(i), 1));
			}
			if (cc.item(i).getLocalName().equals(keys[0])) {
				res.setContent(SectionList.parse(cc.item(i), 1));
			}
		}
		return res;
	}
	
    private static final String[] keys;
    
    // Strings are kept encoded and decoded once when the class is loaded.
    static {
    	String[] values = new String[4];
    	// The first call fills from index 0 and the second begins at its returned count.
    	int count = unpack("", 23, 32, values, 0);
    	unpack("", 16, 114, values, count);
    	keys = values;
    	TAG_NAME = keys[2];
    }

    // Decodes the length-prefixed chunks of a packed string into the array, returns the new count.
    private static int unpack(String packed, int firstLength, int key, String[] into, int count) {
    	int chunkLength = firstLength;
    	int pos = 0;
    	while (true) {
    		// An empty packed string yields no chunks and leaves count unchanged.
    		if (packed.isEmpty()) {
    			return count;
    		}
    		into[count++] = decode(packed.substring(pos, pos + chunkLength), key);
    		pos += chunkLength;
    		if (pos >= packed.length())
    			return count;
    		chunkLength = packed.charAt(pos);
    		pos++;
    	}
    }

    private static String decode(String chunk, int key) {
    	final int[] mask = { 28, 88, 45, 34, 93, 26, 6 };
    	char[] chars = chunk.toCharArray();
    	int i = 0;
    	while (i < chars.length) {
    		// For the first char of a chunk the XOR value is 32 ^ 28 = 60 with the first key and
    		// 114 ^ 28 = 110 with the second.
    		chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
    		i++;
    	}
    	return new String(chars).intern();
    }
	
}
