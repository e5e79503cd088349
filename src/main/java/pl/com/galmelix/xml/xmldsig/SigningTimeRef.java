package pl.com.galmelix.xml.xmldsig;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The time stamp over the signature value in the first XAdES version, which names the covered element.
 */
public class SigningTimeRef extends XadesTimeStamp {

	/** Makes the given element the only one the time stamp covers. */
	public void setInclude(TimeStampIncludes include) {
		// Clearing first leaves exactly one include, even if several were parsed.
		getIncludes().clear();
		getIncludes().add(include);
	}

	@Override
	protected String getDefaultName() {
		// Same element name as SignatureTimeStamp; only the class tells the two apart.
		return "SignatureTimeStamp";
	}

	public static SigningTimeRef parse(Node node, int index) throws XmlException {
		return read(new SigningTimeRef(), node, index);
	}
}
