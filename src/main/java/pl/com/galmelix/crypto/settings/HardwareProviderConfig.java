/*
 * Holds the configuration of one hardware cryptographic device as read from and written to XML: a
 * provider name, a location URI and an optional slot. parse walks the children of a DOM element
 * and fills the three fields by matching each child's local name. toXml writes the fields back
 * inside an element named by hardwareTagName. Both methods depend on the tag names set by the
 * static initializer.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.URI;

/**
 * Klasa opisująca parametry urządzenia sprzętowego (karty kryptograficznej) w
 * xml
 */
public class HardwareProviderConfig extends AbstractXmlNode {

	private ProviderName name = null;
	private URI location = null;
	private Slot slot = null;

	/**
	 * Public and mutable; ProvidersConfig compares child element names against it to decide which
	 * entries go to this class's parse.
	 */
	public static String hardwareTagName = "";

	/**
	 * Holds the decoded names: index 0 becomes hardwareTagName, and index 1 is the tag of the
	 * location child that parse looks for.
	 */
	private static final String[] tagNames;
	static {
		// decodes the stored tag names; each chunk after the first is prefixed by its length
		String ciphertext = "";
		String[] result = new String[2];
		int index = 0;
		int cutoff = ciphertext.length();
		int size = 16;

		int j = -1;
		while (true) {
			j++;
			if (ciphertext.isEmpty()) {
				break;
			}
			char[] target = ciphertext.substring(j, j + size).toCharArray();
			int sizeLimit = target.length, key = 26, i = 0;
			do {
				// Each character is XORed with the fixed key and with a seven-value mask picked by
				// its position modulo 7, so the mask repeats every seven characters.
				target[i] ^= key ^ (i % 7 == 0 ? 0x44
						: (i % 7 == 1 ? 0x4A
								: (i % 7 == 2 ? 0x28 : (i % 7 == 3 ? 0x7F
										: (i % 7 == 4 ? 0x04 : (i % 7 == 5 ? 0x4C
												: 0x22))))));
				i++;
			} while (i < sizeLimit);
			result[index++] = new String(target).intern();
			if ((j += size) >= cutoff) {
				break;
			}
			// After a chunk, j points at the length character of the next one; the j++ at the top
			// of the loop then steps past it, so the next chunk starts right after that character.
			size = ciphertext.charAt(j);
		}
		tagNames = result;
		hardwareTagName = tagNames[0];
	}

	public Slot getSlot() {
		return slot;
	}

	public void setSlot(Slot s) {
		slot = s;
	}

	public ProviderName getName() {
		return name;
	}

	public void setName(ProviderName n) {
		name = n;
	}

	public URI getLocation() {
		return location;
	}

	public void setLocation(URI l) {
		location = l;
	}

	/**
	 * Name and location are written without null checks, so both must be set before this call;
	 * slot is written only when present, and every child gets the same offset.
	 */
	public byte[] toXml(String offset, String ns) {
		XmlWriter wr = new XmlWriter(offset, ns);
		wr.writeStartTag(hardwareTagName, initialized);
		wr.writeRawBytes(name.toXml(offset + "", ns));
		wr.writeRawBytes((location.encodeXML(offset + "", ns)));
		if (slot != null)
			wr.writeRawBytes(slot.toXml(offset + "", ns));
		wr.writeElement(hardwareTagName);
		return wr.toByteArray();
	}

	public static HardwareProviderConfig parse(Node node) throws XmlException {
		HardwareProviderConfig result = new HardwareProviderConfig();
		String[] flags = Settings.getFlags();
		result.setNode(node);
		NodeList lst = node.getChildNodes();
		// Children are matched in document order, so a later element with the same tag replaces
		// the value taken from an earlier one.
		for (int i = 0; i < lst.getLength(); i++) {
			String localName = lst.item(i).getLocalName();
			if (flags == null) {
				// without flags only the first child is examined
				if (localName.equals(ProviderName.tagName))
					result.setSlot(Slot.parse(lst.item(i)));
				break;
			}
			// Nodes without a local name, such as text nodes, are skipped.
			if (localName == null)
				continue;
			if (localName.equals(ProviderName.tagName))
				result.setName(ProviderName.parse(lst.item(i)));
			else if (lst.item(i).getLocalName().equals(tagNames[1]))
				result.setLocation(URI.decode(lst.item(i)));
			else if (lst.item(i).getLocalName().equals(Slot.tagName))
				result.setSlot(Slot.parse(lst.item(i)));
		}

		return result;
	}
}
