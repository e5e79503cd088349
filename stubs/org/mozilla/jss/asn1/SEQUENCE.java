// Stand-in for the renamed JSS fork's SEQUENCE: an ordered list of values, encoded as DER.
// Written for this project; element parsing is backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SEQUENCE implements ASN1Value {

	public static final Tag TAG = Tag.SEQUENCE;

	/** The values and the implicit tags they were added or decoded with (null: their own). */
	protected final List<ASN1Value> values = new ArrayList<>();
	protected final List<Tag> tags = new ArrayList<>();

	public void addElement(ASN1Value value) {
		addElement(null, value);
	}

	public void addElement(Tag implicitTag, ASN1Value value) {
		values.add(value);
		tags.add(implicitTag);
	}

	public ASN1Value elementAt(int index) {
		return values.get(index);
	}

	public int size() {
		return values.size();
	}

	/** The element that was added or decoded under the given tag, or null. */
	public ASN1Value forTag(Tag tag) {
		for (int k = 0; k < values.size(); k++) {
			ASN1Value value = values.get(k);
			if (value == null) {
				continue;
			}
			Tag own = tags.get(k) != null ? tags.get(k) : value.getTag();
			if (tag.equals(own)) {
				return value;
			}
		}
		return null;
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(getTag(), ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Util.writeTLV(ostream, implicitTag, true, contents());
	}

	protected byte[] contents() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] element : encodedElements()) {
			out.write(element);
		}
		return out.toByteArray();
	}

	protected List<byte[]> encodedElements() throws IOException {
		List<byte[]> encoded = new ArrayList<>();
		for (int k = 0; k < values.size(); k++) {
			ASN1Value value = values.get(k);
			if (value == null) {
				continue;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (tags.get(k) != null) {
				value.encode(tags.get(k), out);
			} else {
				value.encode(out);
			}
			encoded.add(out.toByteArray());
		}
		return encoded;
	}

	/** Decodes every element of a constructed value with one template into the target. */
	static void readAll(ASN1Header header, ASN1Template template, SEQUENCE target) throws InvalidBERException, IOException {
		java.io.ByteArrayInputStream in = header.contentStream();
		ASN1Header element;
		while ((element = ASN1Header.readOptional(in)) != null) {
			target.addElement(template.decode(new java.io.ByteArrayInputStream(element.getEncoded())));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + values;
	}
}
