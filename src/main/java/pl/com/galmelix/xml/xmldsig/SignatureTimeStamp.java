/*
 * Names a XAdES time stamp SignatureTimeStamp when it was not read from a document, and parses one
 * through the shared read.
 */
package pl.com.galmelix.xml.xmldsig;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The time stamp over the signature value.
 */
public class SignatureTimeStamp extends XadesTimeStamp {

	@Override
	protected String getDefaultName() {
		return "SignatureTimeStamp";
	}

	public static SignatureTimeStamp parse(Node node, int index) throws XmlException {
		return read(new SignatureTimeStamp(), node, index);
	}
}
