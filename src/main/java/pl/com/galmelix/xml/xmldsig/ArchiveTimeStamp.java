package pl.com.galmelix.xml.xmldsig;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The archive time stamp over the whole signature.
 */
public class ArchiveTimeStamp extends XadesTimeStamp {

	private boolean archival = false;

	public void setArchival(boolean archival) {
		this.archival = archival;
	}

	/** @return the encapsulated token, by which the time stamp is told apart from the others */
	public pl.com.galmelix.xml.dom.Base64Value getAttribute() {
		// Returns the encapsulated value itself, under the name getAttribute.
		return getEncapsulatedValue();
	}

	@Override
	protected String getDefaultName() {
		// This element name sets it apart from the signature and SigAndRefs time stamps.
		return "ArchiveTimeStamp";
	}

	public static ArchiveTimeStamp parse(Node node, int index) throws XmlException {
		return read(new ArchiveTimeStamp(), node, index);
	}
}
