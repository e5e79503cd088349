/*
 * Decodes a SEQUENCE of an OBJECT IDENTIFIER followed by a [0] EXPLICIT element and builds an m
 * from the two parts. Both decode overloads go through the one SequenceTemplate filled in the
 * constructor, and the tag returned by m.d() stands in when no implicit tag is given.
 */
package org.mozilla.jss.b;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.ExplicitTemplate;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;

/**
 * Template of {@link m}: a SEQUENCE of an OBJECT IDENTIFIER and a [0] EXPLICIT
 * value that is kept in its encoded form.
 */
public class n implements ASN1Template {

	private final SequenceTemplate fields = new SequenceTemplate();

	public n() {
		fields.addElement(OBJECT_IDENTIFIER.getTemplate());
		// The explicit [0] wraps the ANY template, so the inner value is kept as its undecoded
		// element rather than parsed into a concrete type.
		fields.addElement(new ExplicitTemplate(new Tag(0), ANY.getTemplate()));
	}

	@Override
	public boolean tagMatch(Tag tag) {
		return m.d().equals(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return decode(m.d(), istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
		// Positions follow the order of addElement in the constructor, 0 being the OID and 1 the
		// EXPLICIT wrapper; reordering those calls breaks these casts.
		return new m((OBJECT_IDENTIFIER) seq.elementAt(0), ((EXPLICIT) seq.elementAt(1)).getContent());
	}
}
