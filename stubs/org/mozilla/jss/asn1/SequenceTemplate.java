// Stand-in for the renamed JSS fork's SequenceTemplate: a SEQUENCE template; addElement adds a field,
// addOptionalElement an optional one; decoding gives a SEQUENCE with null for each absent optional field.
// Written for this project; element parsing is backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SequenceTemplate implements ASN1Template {

	private final List<ASN1Template> templates = new ArrayList<>();
	private final List<Tag> implicitTags = new ArrayList<>();
	private final List<Boolean> optional = new ArrayList<>();

	public void addElement(ASN1Template template) {
		add(null, template, false);
	}

	public void addElement(Tag implicitTag, ASN1Template template) {
		add(implicitTag, template, false);
	}

	public void addOptionalElement(ASN1Template template) {
		add(null, template, true);
	}

	public void addOptionalElement(Tag implicitTag, ASN1Template template) {
		add(implicitTag, template, true);
	}

	private void add(Tag implicitTag, ASN1Template template, boolean isOptional) {
		templates.add(template);
		implicitTags.add(implicitTag);
		optional.add(isOptional);
	}

	@Override
	public boolean tagMatch(Tag tag) {
		return Tag.SEQUENCE.equals(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return decode(Tag.SEQUENCE, istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
		ByteArrayInputStream in = header.contentStream();
		SEQUENCE result = new SEQUENCE();
		for (int k = 0; k < templates.size(); k++) {
			Tag next = ASN1Header.peekTag(in);
			Tag implicit = implicitTags.get(k);
			boolean matches = next != null
					&& (implicit != null ? implicit.equals(next) : templates.get(k).tagMatch(next));
			if (matches) {
				ASN1Header element = ASN1Header.read(in);
				ByteArrayInputStream elementStream = new ByteArrayInputStream(element.getEncoded());
				ASN1Value value = implicit != null
						? templates.get(k).decode(implicit, elementStream)
						: templates.get(k).decode(elementStream);
				result.addElement(implicit, value);
			} else if (optional.get(k)) {
				result.addElement(implicit, null);
			} else {
				throw new InvalidBERException("Missing field " + k + " of SEQUENCE, found " + next);
			}
		}
		if (in.available() > 0) {
			throw new InvalidBERException("Extra data at the end of SEQUENCE");
		}
		return result;
	}
}
