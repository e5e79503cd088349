/*
 * Builds five interned string constants once, at class load, by decoding packed character data in
 * the static block below. Decoded strings are stored in a local array in the order they are
 * decoded, and the final assignments pick them by index, so the order of the fields does not match
 * the decode order.
 */
package pl.com.galmelix.xml;

public class XmlConstants {

	public static final String OPTION_VALUE;
	public static final String OPTION_NAME;
	public static final String ATTRIBUTE_NAME;
	public static final String PROPERTY_NAME;
	public static final String ELEMENT_NAME;

	// Decodes two packed parts, each a run of length-prefixed XOR-encoded segments
	static {
		String[] strings = new String[5];
		int count = 0;

		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 8;
		int key = 116;
		boolean lastPart = false;
		int pos = -1;
		while (true) {
			// Steps past the length character read at the end of the previous pass; on the first
			// pass it moves pos from -1 to 0.
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] cs = packed.substring(pos, pos + segmentLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 110;
					break;
				case 2:
					mask = 10;
					break;
				case 3:
					mask = 55;
					break;
				case 4:
					mask = 112;
					break;
				case 5:
					mask = 11;
					break;
				default:
					mask = 109;
					break;
				}
				cs[j] = (char) (cs[j] ^ (key ^ mask));
				j++;
			} while (j < cs.length);
			strings[count++] = new String(cs).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;
			// Switches to the second packed part, which has its own first-segment length and key;
			// the flag makes the next end of data stop the loop.
			lastPart = true;
			packed = "";
			packedLength = packed.length();
			segmentLength = 6;
			key = 89;
			pos = -1;
		}
		OPTION_VALUE = strings[3];
		OPTION_NAME = strings[0];
		ATTRIBUTE_NAME = strings[1];
		PROPERTY_NAME = strings[4];
		ELEMENT_NAME = strings[2];
	}
}
