package pl.com.galmelix.asn1.envelope;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * Template of one element of a {@link TimeInterval} (an INTEGER number of
 * milliseconds); a SEQUENCE OF it reads a whole interval. Also keeps the node
 * table that the envelope classes check before writing their optional parts.
 */
public class TimeIntervalTemplate implements ASN1Template {

	/**
	 * Static and shared. setNodes stores the given array itself, not a copy, and getNodes returns
	 * it, so a change made through either is seen by all.
	 */
	private static AbstractXmlNode[] nodes = new AbstractXmlNode[0];

	public static AbstractXmlNode[] getNodes() {
		return nodes;
	}

	public static void setNodes(AbstractXmlNode[] table) {
		nodes = table;
	}

	@Override
	public boolean tagMatch(Tag tag) {
		// Only an INTEGER tag matches; this template adds no tag of its own.
		return INTEGER.getTemplate().tagMatch(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return INTEGER.getTemplate().decode(istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		return INTEGER.getTemplate().decode(implicitTag, istream);
	}
}
