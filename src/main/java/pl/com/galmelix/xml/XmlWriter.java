/*
 * Builds XML output as bytes in an in-memory buffer. Text is encoded with the charset fixed at
 * construction, and the result is returned through toByteArray. The methods cover header, tags,
 * attributes and text; none of them tracks or checks the order of calls. Several writes read the
 * XmlNodeBase flag, and when it is off they emit only a line break or nothing. Write failures,
 * including an unknown charset, are printed and swallowed, so the buffer can be left partial
 * without the caller knowing.
 */
package pl.com.galmelix.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import pl.com.galmelix.properties.internal.SdkSettings;

public class XmlWriter {

	private ByteArrayOutputStream out = null;
	/**
	 * The constructor always replaces both of these initial values.
	 */
	private String indent = EMPTY;
	private String encoding = STRINGS[6];

	public XmlWriter(String indent, String encoding) {
		super();
		out = new ByteArrayOutputStream();
		this.indent = indent;

		// When disabled, the given charset is kept as is, even null. When enabled, null and two
		// listed names, matched ignoring case, all map to one default from the table.
		if (XmlNodeBase.isDisabled())
			this.encoding = encoding;
		else if (encoding != null)
			if (encoding.equalsIgnoreCase(STRINGS[5])
					|| encoding.equalsIgnoreCase(STRINGS[14]))
				this.encoding = STRINGS[8];
			else
				this.encoding = encoding;
		else
			this.encoding = STRINGS[8];
	}

	/**
	 * The breakLine argument is ignored; a line break always follows unless one-line output is
	 * set.
	 */
	public void writeTrailerLine(boolean breakLine) {
		try {
			out.write(new String(
					STRINGS[9]).getBytes(encoding));
			writeNewLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeText(String text) {
		writeTextChecked(text, false);
	}

	public void writeTextChecked(String text, boolean breakLine) {
		// When disabled, the text is not written at all and only a line break is emitted, whatever
		// breakLine says.
		boolean isDisabled = XmlNodeBase.isDisabled();
		try {

			if (!isDisabled) {
				out.write(text.getBytes(encoding));

				if (breakLine)
					writeNewLine();
			} else
				writeNewLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeAttribute(String name, String val) {
		// When enabled, a missing name or value drops the whole attribute. When disabled, only a
		// missing name does, and each writeText call then emits just a line break.
		if (XmlNodeBase.isEnabled()) {
			if (name == null) {
				return;
			} else if (val == null) {
				return;
			}
			writeText(" ");
			writeText(name);
			writeText(STRINGS[4]);
			writeText(val);
			writeText(EMPTY);
		} else if (name != null) {
			writeText(" ");
			writeText(name);
			writeText(STRINGS[4]);
			writeText(val);
			writeText(EMPTY);
		}
	}

	public void writeBytes(byte[] bytes) {
		try {
			out.write(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void writeNewLine() throws UnsupportedEncodingException, IOException {
		// One-line mode suppresses every line break, which affects each method that calls this.
		if (!SdkSettings.isXmlOutputOneLine())
			out.write("\n".getBytes(encoding));
	}

	public void writeIndentedText(String text) {
		try {
			out.write(indent.getBytes(encoding));
			out.write(EMPTY.getBytes(encoding));
			out.write(text.getBytes(encoding));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final String EMPTY = "";

	private static final String[] STRINGS;
	// Decodes two packed parts, each a run of length-prefixed XOR-encoded segments
	static {
		int i = 0;
		String[] strings = new String[15];

		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 4;
		int key = 46;
		boolean lastPart = false;
		int pos = -1;
		while (true) {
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
					mask = 114;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 69;
					break;
				case 3:
					mask = 76;
					break;
				case 4:
					mask = 38;
					break;
				case 5:
					mask = 31;
					break;
				default:
					mask = 12;
					break;
				}
				cs[j] = (char) (cs[j] ^ (key ^ mask));
				j++;
			} while (j < cs.length);
			// Fills the fifteen slots in decode order across both parts; the indices used by the
			// methods refer to this order.
			strings[i++] = new String(cs).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;
			lastPart = true;
			packed = "";
			packedLength = packed.length();
			segmentLength = 4;
			key = 55;
			pos = -1;
		}
		STRINGS = strings;
	}

	public void writeHeaderLine() {
		try {
			out.write(STRINGS[1].getBytes(encoding));
			writeNewLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeEndTag(boolean breakLine) {
		boolean isEnabled = XmlNodeBase.isEnabled();

		try {
			if (isEnabled) {
				out.write(EMPTY.getBytes(encoding));
				if (breakLine)
					writeNewLine();
			} else
				writeNewLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeStartTag(String text, boolean breakLine) {
		boolean isDisabled = XmlNodeBase.isDisabled();
		try {
			// The indent is written before the flag is checked, so it appears even when disabled.
			out.write(indent.getBytes(encoding));

			if (!isDisabled) {
				out.write(new String(EMPTY + text
						+ EMPTY).getBytes(encoding));
				if (breakLine)
					writeNewLine();
			} else
				writeNewLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeElement(String text) {
		try {
			out.write(indent.getBytes(encoding));
			out.write(new String(STRINGS[3] + text + EMPTY)
					.getBytes(encoding));
			// Always asks for a line break, whatever the enabled flag says.
			writeNewLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeEscaped(String text) {
		boolean isEnabled = XmlNodeBase.isEnabled();
		try {
			StringBuffer escapedString = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);

				// The flag is checked inside the loop, so when disabled the method returns at the
				// first character before writing anything.
				if (!isEnabled)
					return;
				if (ch == '&')
					escapedString.append(STRINGS[2]);
				else if (ch == '<')
					escapedString.append(STRINGS[12]);
				else if (ch == '>')
					escapedString.append(STRINGS[0]);
				else if (ch == '\'')
					escapedString.append(STRINGS[11]);
				else if (ch == '\"')
					escapedString.append(STRINGS[7]);
				else
					escapedString.append(ch);
			}
			// The escaped text goes out in a single write, so an encoding failure leaves none of
			// it in the buffer.
			out.write(escapedString.toString().getBytes(encoding));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeRawBytes(byte[] bytes) {
		try {
			out.write(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeRawText(String text) {
		try {
			out.write(text.getBytes(encoding));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void writeWrapped(String text) {
		try {
			out.write(new String(STRINGS[13] + text + STRINGS[10])
					.getBytes(encoding));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public byte[] toByteArray() {
		// ByteArrayOutputStream returns a copy, so later writes do not change an array already
		// handed out.
		return out.toByteArray();
	}
}
