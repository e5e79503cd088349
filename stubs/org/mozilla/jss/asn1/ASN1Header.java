// Stand-in for the renamed JSS fork's ASN1Header: one BER element read from a stream
// (tag, form, contents). Written for this project; values are parsed with BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASN1Header {

	private final Tag tag;
	private final boolean constructed;
	private final byte[] contents;

	public ASN1Header(Tag tag, boolean constructed, byte[] contents) {
		this.tag = tag;
		this.constructed = constructed;
		this.contents = contents;
	}

	public Tag getTag() {
		return tag;
	}

	public boolean isConstructed() {
		return constructed;
	}

	public byte[] getContents() {
		return contents;
	}

	/** The element in definite-length form. */
	public byte[] getEncoded() {
		return ASN1Util.tlv(tag, constructed, contents);
	}

	/** A stream over the contents, to read the inner elements of a constructed value. */
	public ByteArrayInputStream contentStream() {
		return new ByteArrayInputStream(contents);
	}

	/** Fails unless the element carries the expected tag. */
	public ASN1Header expect(Tag expected) throws InvalidBERException {
		if (!tag.equals(expected)) {
			throw new InvalidBERException("Incorrect tag: expected " + expected + ", found " + tag);
		}
		return this;
	}

	/** Reads the next element, or returns null at the end of the stream. */
	public static ASN1Header readOptional(InputStream in) throws InvalidBERException, IOException {
		int first = in.read();
		if (first < 0) {
			return null;
		}
		return readRest(first, in);
	}

	/** Reads the next element. */
	public static ASN1Header read(InputStream in) throws InvalidBERException, IOException {
		ASN1Header header = readOptional(in);
		if (header == null) {
			throw new InvalidBERException("Unexpected end of input");
		}
		return header;
	}

	/** Reads the tag of the next element without consuming it; the stream must support mark. */
	public static Tag peekTag(InputStream in) throws InvalidBERException, IOException {
		in.mark(16);
		int first = in.read();
		if (first < 0) {
			in.reset();
			return null;
		}
		Tag tag = readTag(first, in);
		in.reset();
		return tag;
	}

	private static Tag readTag(int first, InputStream in) throws InvalidBERException, IOException {
		long num = first & 0x1F;
		if (num == 0x1F) {
			num = 0;
			int b;
			do {
				b = in.read();
				if (b < 0) {
					throw new InvalidBERException("Truncated tag");
				}
				num = (num << 7) | (b & 0x7F);
			} while ((b & 0x80) != 0);
		}
		return new Tag(first & 0xC0, num);
	}

	private static ASN1Header readRest(int first, InputStream in) throws InvalidBERException, IOException {
		Tag tag = readTag(first, in);
		boolean constructed = (first & 0x20) != 0;
		int lengthByte = in.read();
		if (lengthByte < 0) {
			throw new InvalidBERException("Truncated length");
		}
		if (lengthByte == 0x80) {
			if (!constructed) {
				throw new InvalidBERException("Indefinite length on a primitive element");
			}
			// indefinite length: collect the inner elements up to the end-of-contents marker
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			while (true) {
				ASN1Header child = read(in);
				if (child.tag.getTagClass() == Tag.UNIVERSAL && child.tag.getNum() == 0 && child.contents.length == 0) {
					break;
				}
				inner.write(child.getEncoded());
			}
			return new ASN1Header(tag, true, inner.toByteArray());
		}
		long length = lengthByte;
		if ((lengthByte & 0x80) != 0) {
			int count = lengthByte & 0x7F;
			if (count > 4) {
				throw new InvalidBERException("Length too long");
			}
			length = 0;
			for (int k = 0; k < count; k++) {
				int b = in.read();
				if (b < 0) {
					throw new InvalidBERException("Truncated length");
				}
				length = (length << 8) | b;
			}
		}
		if (length > Integer.MAX_VALUE) {
			throw new InvalidBERException("Length too long");
		}
		byte[] contents = in.readNBytes((int) length);
		if (contents.length != length) {
			throw new InvalidBERException("Truncated contents");
		}
		return new ASN1Header(tag, constructed, contents);
	}
}
