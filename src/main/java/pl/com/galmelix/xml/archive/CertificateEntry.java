package pl.com.galmelix.xml.archive;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.model.CertificateElement;

/**
 * Entry of a certificate list: one certificate element.
 */
public class CertificateEntry extends AbstractXmlNode {
	/**
	 * Nothing in this class sets it, so the getter returns null unless overridden, as CertRef
	 * does.
	 */
	private CertificateElement certificateElement;

	public CertificateElement getCertificateElement() {
		return certificateElement;
	}
}
