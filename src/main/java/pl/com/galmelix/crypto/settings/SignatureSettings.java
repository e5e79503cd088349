/*
 * Holds one parsed XmlSettings profile and turns it into a configuration XML fragment. parse looks
 * through a DOM node's children for the profile element and hands it to XmlSettings.parse.
 * serialize wraps the profile's encrypted bytes in opening and closing tags. Both depend on the
 * string table that the static block fills.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Holds the signature profile and builds its configuration XML.
 */
public class SignatureSettings {

    /**
     * Entry 0 is the profile element name that parse looks for, entry 1 is the opening tag, and
     * entry 2 is the closing tag.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        decode(decoded, 0, "", '\u0012', 27);
        strings = decoded;
    }

    public static final String settingsTag = strings[2];

	/**
	 * serialize calls profile.encrypt, so a profile must be set or parsed first, or a
	 * NullPointerException results.
	 */
	private XmlSettings profile = null;

	/**
	 * @return the profile
	 */
	public XmlSettings getProfile() {
		return profile;
	}

	/**
	 * @param profile the profile to set
	 */
	public void setProfile(XmlSettings profile) {
		this.profile = profile;
	}
	
    public byte[] serialize(String encoding) throws Exception {
		XmlWriter writer = new XmlWriter("", encoding);
		writer.writeStartTag(strings[1], true);
		byte[] content = profile.encrypt(encoding);
		// The encrypted bytes go in as they are, without escaping.
		writer.writeRawBytes(content);
		writer.writeElement(settingsTag);
		return writer.toByteArray();
	}
	
	public static SignatureSettings parse(Node node) throws XmlException {
		SignatureSettings settings = new SignatureSettings();
		String[] flags = Settings.getFlags();
		NodeList list = node.getChildNodes();
		int i = 0;
		while (i < list.getLength()) {
			Node childNode = list.item(i);
			String name = childNode.getLocalName();
			// With flags set, nodes without a local name, such as text and comments, are skipped.
			if (flags != null) {
				if (name == null) {
					i++;
					continue;
				}
				name = list.item(i).getLocalName();
			}
			boolean equals = name.equals(strings[0]);
			// With flags set, a later matching child replaces the profile from an earlier one.
			if (equals) {
				Node item = list.item(i);
				XmlSettings profile = XmlSettings.parse(item);
				settings.setProfile(profile);
			}
			i++;
			// Without flags, only the first child is examined.
			if (flags == null) {
				break;
			}
		}
		return settings;
	}

	/**
	 * Decodes the XOR-masked, length-prefixed chunks of {@code packed} into
	 * {@code target} starting at {@code index}; returns the next free index.
	 */
	private static int decode(String[] target, int index, String packed, char firstLength, int key) {
		int pos = 0;
		char length = firstLength;
		while (true) {
			if (packed.isEmpty()) {
				return index;
			}
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			int k = 0;
			do {
				chars[k] = (char) (chars[k] ^ (key ^ mask(k)));
				k++;
			} while (k < chars.length);
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			// The char after each chunk gives the length of the next chunk.
			length = packed.charAt(pos++);
		}
	}

	/**
	 * Cycles through seven values; for example, position 7 wraps around to case 0.
	 */
	private static int mask(int position) {
		switch (position % 7) {
			case 0:
				return 91;
			case 1:
				return 47;
			case 2:
				return 107;
			case 3:
				return 57;
			case 4:
				return 122;
			case 5:
				return 8;
			default:
				return 36;
		}
	}
}
