// Stand-in for the renamed JSS fork's ChoiceTemplate: a CHOICE template; addElement(template) adds an alternative,
// addElement(tag, template) an implicitly tagged one; decoding gives a CHOICE. Written for this project, backed by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChoiceTemplate implements ASN1Template {

	private final List<ASN1Template> templates = new ArrayList<>();
	private final List<Tag> implicitTags = new ArrayList<>();

	public void addElement(ASN1Template template) {
		templates.add(template);
		implicitTags.add(null);
	}

	public void addElement(Tag implicitTag, ASN1Template template) {
		templates.add(template);
		implicitTags.add(implicitTag);
	}

	private int find(Tag tag) {
		for (int k = 0; k < templates.size(); k++) {
			Tag implicit = implicitTags.get(k);
			if (implicit != null ? implicit.equals(tag) : templates.get(k).tagMatch(tag)) {
				return k;
			}
		}
		return -1;
	}

	@Override
	public boolean tagMatch(Tag tag) {
		return find(tag) >= 0;
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		ASN1Header header = ASN1Header.read(istream);
		int k = find(header.getTag());
		if (k < 0) {
			throw new InvalidBERException("No CHOICE alternative for tag " + header.getTag());
		}
		ByteArrayInputStream element = new ByteArrayInputStream(header.getEncoded());
		Tag implicit = implicitTags.get(k);
		ASN1Value value = implicit != null ? templates.get(k).decode(implicit, element) : templates.get(k).decode(element);
		return new CHOICE(header.getTag(), value);
	}

	/** A CHOICE is never tagged implicitly: the element is read as it is. */
	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return decode(istream);
	}
}
