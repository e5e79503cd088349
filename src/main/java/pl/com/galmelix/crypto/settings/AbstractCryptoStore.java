/*
 * Keeps a list of certificate settings, an optional selected entry and an integer status, and
 * turns that state into an XML byte array. transform writes the given opening text, then picks its
 * content from the status and from whether Settings.getFlags returns null. The content is either
 * the selected entry's own XML or a start tag and element taken from a fixed table of eight
 * strings. That table is built once, in the static block, by decoding with the xor routine at the
 * end of the class.
 */
package pl.com.galmelix.crypto.settings;

import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.xml.XmlWriter;

public abstract class AbstractCryptoStore {
	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	public static final int STATUS_2 = 2;
	public static final int STATUS_3 = 3;
	public static final int STATUS_4 = 4;
	public static final int STATUS_5 = 5;

	private CertSettings selected = null;
    private List<CertSettings> items = new ArrayList<CertSettings>();
	/**
	 * Starting at -1 matches no STATUS constant, so transform writes only the wrapping text until
	 * a status is set.
	 */
	private int status = -1;

    public List<CertSettings> getItems() {
        return items;
    }

    public void setItems(List<CertSettings> items) {
        this.items = items;
    }

	public void setSelected(CertSettings selected) {
		this.selected = selected;
		// Selecting an entry also moves status to STATUS_3, so any earlier setStatus value is
		// replaced.
		status = STATUS_3;
	}

	public CertSettings getSelected() {
		return selected;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public byte[] transform(final String certSettingsOpen, final String encoding) throws Exception {
		final String[] flags = Settings.getFlags();
		final XmlWriter writer = new XmlWriter("", encoding);
		writer.writeIndentedText(certSettingsOpen);

		writer.writeEndTag(true);

		// With no flags, only STATUS_1 adds content, and it must have a non-null selection or
		// toXmlBytes throws NullPointerException. With flags present, each of STATUS_0, 1, 2 and 4
		// writes its own token pair, STATUS_3 writes the selected XML, and STATUS_5 adds nothing.
		if (flags == null) {
			if (getStatus() == STATUS_1) {
				writer.writeRawBytes(getSelected().toXmlBytes(encoding));
			}
		} else if (getStatus() == STATUS_0) {
			writer.writeStartTag(tokens[7], false);
			writer.writeElement(tokens[2]);
		} else if (getStatus() == STATUS_1) {
			writer.writeStartTag(tokens[0], false);
			writer.writeElement(tokens[4]);
		} else if (getStatus() == STATUS_2) {
			writer.writeStartTag(tokens[5], false);
			writer.writeElement(tokens[1]);
		} else if (getStatus() == STATUS_4) {
			writer.writeStartTag(tokens[6], false);

			writer.writeElement(tokens[3]);
		} else if (getStatus() == STATUS_3) {
			writer.writeRawBytes(getSelected().toXmlBytes(encoding));
		}
		// The opening text is passed again to writeElement after the status-specific part.
		writer.writeElement(certSettingsOpen);
		return writer.toByteArray();
	}

	private static final String[] tokens;
	static {
		// Two encoded blocks; the first chunk of each has a fixed length, every later chunk is prefixed by its length character.
		final String[] t = new String[8];
		int ix = 0;
		String s = "";
		int l = s.length();
		int c = 23;
		int p = -1;
		int key = 71;
		boolean secondBlock = false;

		// Each pass first steps p past the length character, decodes c characters, and then reads
		// the next length from s. When a block runs out, the second block starts with chunk length
		// 30 and key 6.
		while (true) {
			p++;
			if (s.isEmpty()) {
				break;
			}
			// t has eight slots, so the two blocks together may hold at most eight chunks.
			t[ix++] = decode(s.substring(p, p + c), key);
			p += c;
			if (p < l) {
				c = s.charAt(p);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			s = "";
			l = s.length();
			c = 30;
			p = -1;
			key = 6;
		}
		tokens = t;
	}

	// Each character is xored with the key and a mask cycling through seven values.
	private static String decode(final String chunk, final int key) {
		final char[] ca = chunk.toCharArray();
		int i = 0;
		while (i < ca.length) {
			// The mask depends only on i % 7, and xor undoes itself. For i = 0 with key 71, the
			// character is xored with 71 ^ 113 = 54.
			ca[i] = (char) (ca[i] ^ (key ^ ((i % 7) == 0 ? 113 : (i % 7) == 1 ? 1 : (i % 7) == 2 ? 99 : (i % 7) == 3 ? 63 : (i % 7) == 4 ? 119 : (i % 7) == 5 ? 112 : 41)));
			i++;
		}
		return new String(ca).intern();
	}
}
