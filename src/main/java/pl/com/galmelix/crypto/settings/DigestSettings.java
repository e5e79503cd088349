/*
 * Reads and writes the canonicalization and digest-algorithm choices for signing as an XML
 * fragment. The static block fills the shared string table once, and the constructor takes its
 * element names from that table. parseSettings builds an instance from a DOM node's children, and
 * serialize writes the instance back out through XmlWriter. Settings.getFlags() decides both
 * paths: when it is null, only the first child is examined and the canonicalization element is
 * never written.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.CanonicalizationMethod;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.SignatureElement;

public class DigestSettings extends AbstractXmlNode {

	/**
	 * Shared by all instances: entries 0 and 1 are the child element names, 2 is the closing tag,
	 * and 3 is the opening tag used by serialize.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[4];
		// decode returns the next free slot, so the second call appends after the entries written
		// by the first.
		int next = decode(decoded, 0, "", '\u0019', 124);
		decode(decoded, next, "", '\n', 80);
		strings = decoded;
	}
	
	public static final String
		digestTag = strings[2];

    private String canonicalizationElement;
    private String digestAlgorithmElement;

    private CanonicalizationMethod canonicalization;
	private SupportedDigestAlgorithm digestAlgorithm;

	public DigestSettings() {
		canonicalizationElement = strings[0];
		digestAlgorithmElement = strings[1];
		// Defaults stay in place when parsing finds no matching child.
		canonicalization = CanonicalizationMethod.C14N_OMMIT_COMMENTS;
		digestAlgorithm = SupportedDigestAlgorithm.getDefault();
	}
	
	/**
	 * When flags are null, the first child is the only one examined, and a name matching the
	 * canonicalization element goes straight to the digest branch.
	 */
	public static DigestSettings parseSettings(Node node) {
		DigestSettings settings = new DigestSettings();
		String[] flags = Settings.getFlags();
		NodeList list = node.getChildNodes();
		int i = 0;
		while (i < list.getLength()) {
			String name = list.item(i).getLocalName();
			// Text and comment nodes have a null local name; with flags set they are skipped
			// rather than compared.
			if (flags != null) {				
				if (name == null) {
					i++;
					continue;
				}
				name = list.item(i).getLocalName();
			}
			boolean equals = name.equals(settings.canonicalizationElement);
			if (flags != null) {
				if (equals) {
					Node item2 = list.item(i);
					Node firstChild2 = item2.getChildNodes().item(0);
					String nodeText2 = SignatureElement.getNodeText(firstChild2);
					// A match consumes the child and skips the digest check for it.
					CanonicalizationMethod can = CanonicalizationMethod.fromString(nodeText2);
					settings.setCanonicalization(can);
					i++;
					continue;
				}
				Node item2 = list.item(i);
				equals = item2.getLocalName().equals(settings.digestAlgorithmElement);
			}
			if (equals) {
				Node firstChild2 = list.item(i).getChildNodes().item(0);
				String algorithm = SignatureElement.getNodeText(firstChild2);
				// Reads back the constant name that serialize writes with name().
				SupportedDigestAlgorithm digest = SupportedDigestAlgorithm.valueOf(algorithm);
				settings.setDigestAlgorithm(digest);
			}
			i++;
			// Without flags the loop ends after the first child.
			if (flags == null) {
				break;
			}
		}
		return settings;
	}
	
	/**
	 * @param canonicalization the canonicalization to set
	 */
	public void setCanonicalization(CanonicalizationMethod canonicalization) {
		this.canonicalization = canonicalization;
	}
	/**
	 * @return the canonicalization
	 */
	public CanonicalizationMethod getCanonicalization() {
		return canonicalization;
	}
	
	/**
	 * @param digestAlgorithm the digestAlgorithm to set
	 */
	public void setDigestAlgorithm(SupportedDigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
	/**
	 * @return the digestAlgorithm
	 */
	public SupportedDigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public byte[] serialize(String prefix, String charCode) {
		XmlWriter writer = new XmlWriter(prefix, charCode);
		String[] flags = Settings.getFlags();
		writer.writeStartTag(strings[3], true);
		// Each inner element is written only when its value is non-null; canonicalization also
		// needs flags.
		if (flags != null && canonicalization != null) {
			writer.writeStartTag(canonicalizationElement, false);
			writer.writeEscaped(canonicalization.toString());
			writer.writeElement(canonicalizationElement);
		}
		if (digestAlgorithm != null) {
			writer.writeStartTag(digestAlgorithmElement, false);
			writer.writeEscaped(digestAlgorithm.name());
			writer.writeElement(digestAlgorithmElement);
		}
		writer.writeElement(strings[2]);

		return writer.toByteArray();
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
			// Each chunk's characters are taken from pos, and its length comes from firstLength or
			// from the char just before the chunk.
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			int k = 0;
			do {
				// k restarts at zero for each chunk, so the mask cycle begins again per entry.
				chars[k] = (char) (chars[k] ^ (key ^ mask(k)));
				k++;
			} while (k < chars.length);
			// Interning lets the entries be compared by identity as well as with equals.
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			// pos is moved past the length char, so the next substring starts at the chunk's first
			// character.
			length = packed.charAt(pos++);
		}
	}

	/**
	 * The mask repeats every 7 positions; for example, position 9 gives 9 % 7 = 2, which selects
	 * 47.
	 */
	private static int mask(int position) {
		switch (position % 7) {
			case 0:
				return 13;
			case 1:
				return 67;
			case 2:
				return 47;
			case 3:
				return 11;
			case 4:
				return 44;
			case 5:
				return 47;
			default:
				return 32;
		}
	}
}
