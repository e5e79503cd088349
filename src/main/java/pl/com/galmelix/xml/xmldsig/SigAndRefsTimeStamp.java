package pl.com.galmelix.xml.xmldsig;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The time stamp over the signature value, its time stamps and the certificate and revocation references.
 */
public class SigAndRefsTimeStamp extends XadesTimeStamp {

	@Override
	protected String getDefaultName() {
		// Differs from the SignatureTimeStamp name, so the element names of the two kinds are
		// distinct.
		return "SigAndRefsTimeStamp";
	}

	public static SigAndRefsTimeStamp parse(Node node, int index) throws XmlException {
		return read(new SigAndRefsTimeStamp(), node, index);
	}
}
