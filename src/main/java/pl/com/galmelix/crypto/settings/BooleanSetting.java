/*
 * Builds a boolean flag from the text of an XML node's first child, and decodes a LABEL constant
 * once when the class loads.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class BooleanSetting {

	private boolean enabled = false;


	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public static BooleanSetting fromXml(Node node) throws XmlException {
		final BooleanSetting result = new BooleanSetting();

		// parseBoolean gives true only for "true" in any case, and false for anything else,
		// including null. A node with no children makes item(0) return null, so getNodeValue
		// throws.
		result.setEnabled(Boolean.parseBoolean(XmlTransformer.identity(node.getChildNodes().item(0).getNodeValue())));
		return result;
	}

	public static final String LABEL = decode("");

	// Each character is xored with the key and a mask cycling through seven values.
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		final int key = 76;
		int i = 0;
		while (i < chars.length) {
			// For i = 0, key 76 ^ 93 gives the mask 17.
			chars[i] = (char) (chars[i] ^ (key ^ ((i % 7) == 0 ? 93 : (i % 7) == 1 ? 47 : (i % 7) == 2 ? 105 : (i % 7) == 3 ? 78 : (i % 7) == 4 ? 11 : (i % 7) == 5 ? 72 : 6)));
			i++;
		}
		return new String(chars).intern();
	}
}
