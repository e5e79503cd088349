// Stand-in for the renamed JSS fork's ASN1Util: encode a value to DER, decode bytes with a template.
// Written for this project; BouncyCastle parses the primitive values.
package org.mozilla.jss.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Util {

	public static byte[] encode(ASN1Value value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			value.encode(out);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return out.toByteArray();
	}

	public static byte[] encode(Tag implicitTag, ASN1Value value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			value.encode(implicitTag, out);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return out.toByteArray();
	}

	public static ASN1Value decode(ASN1Template template, byte[] encoded) throws InvalidBERException {
		try {
			return template.decode(new ByteArrayInputStream(encoded));
		} catch (IOException ex) {
			throw new InvalidBERException(ex.getMessage(), ex);
		}
	}

	public static ASN1Value decode(Tag implicitTag, ASN1Template template, byte[] encoded) throws InvalidBERException {
		try {
			return template.decode(implicitTag, new ByteArrayInputStream(encoded));
		} catch (IOException ex) {
			throw new InvalidBERException(ex.getMessage(), ex);
		}
	}

	public static ASN1Value decode(ASN1Template template, InputStream in) throws InvalidBERException, IOException {
		return template.decode(in);
	}

	/** Builds a definite-length DER element. */
	public static byte[] tlv(Tag tag, boolean constructed, byte[] contents) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 8);
		int first = tag.getTagClass() | (constructed ? 0x20 : 0);
		long num = tag.getNum();
		if (num < 0x1F) {
			out.write(first | (int) num);
		} else {
			out.write(first | 0x1F);
			int shift = 0;
			while ((num >>> (shift + 7)) != 0) {
				shift += 7;
			}
			for (; shift > 0; shift -= 7) {
				out.write((int) ((num >>> shift) & 0x7F) | 0x80);
			}
			out.write((int) (num & 0x7F));
		}
		int length = contents.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = 0;
			for (int l = length; l != 0; l >>>= 8) {
				count++;
			}
			out.write(0x80 | count);
			for (int k = count - 1; k >= 0; k--) {
				out.write((length >>> (8 * k)) & 0xFF);
			}
		}
		out.write(contents, 0, contents.length);
		return out.toByteArray();
	}

	public static void writeTLV(OutputStream out, Tag tag, boolean constructed, byte[] contents) throws IOException {
		out.write(tlv(tag, constructed, contents));
	}

	/** Writes a BouncyCastle primitive under the given tag (its own tag, or an implicit one). */
	public static void writePrimitive(OutputStream out, Tag tag, ASN1Primitive primitive) throws IOException {
		ASN1Header header;
		try {
			header = ASN1Header.read(new ByteArrayInputStream(primitive.getEncoded("DER")));
		} catch (InvalidBERException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
		writeTLV(out, tag, header.isConstructed(), header.getContents());
	}

	/** Re-reads an element with its universal tag so that BouncyCastle can parse it. */
	public static ASN1Primitive toPrimitive(ASN1Header header, Tag universalTag) throws InvalidBERException {
		try {
			return ASN1Primitive.fromByteArray(tlv(universalTag, header.isConstructed(), header.getContents()));
		} catch (IOException | RuntimeException ex) {
			throw new InvalidBERException(ex.getMessage(), ex);
		}
	}
}
