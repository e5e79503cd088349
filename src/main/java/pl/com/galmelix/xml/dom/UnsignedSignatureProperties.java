package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.xmldsig.ArchiveTimeStamp;
import pl.com.galmelix.xml.xmldsig.SigAndRefsTimeStamp;
import pl.com.galmelix.xml.xmldsig.SignatureTimeStamp;
import pl.com.galmelix.xml.xmldsig.XmlSignature;

/**
 * The unsigned signature properties; {@link XmlTemplate} is the element that holds them. This type
 * gives its parts their XAdES names.
 */
public abstract class UnsignedSignatureProperties extends AbstractXmlNode {

	public abstract ArrayList getGroups();

	public abstract void setGroups(ArrayList groups);

	public abstract ArrayList<ArchiveTimeStamp> getLinks();

	public abstract ArrayList<SignatureTimeStamp> getSections();

	public abstract ArrayList<SigAndRefsTimeStamp> getBlocks();

	public abstract ArrayList<XmlSignature> getItems();

	public abstract CertificateValues getMenu();

	public abstract void setMenu(CertificateValues menu);

	public abstract RevocationValues getBody();

	public abstract void setBody(RevocationValues body);

	public abstract ArrayList<String> getUsedNames();

	// the time stamps over the signature and its references
	public ArrayList getTimeStamps() {
		return getGroups();
	}

	public void setTimeStamps(ArrayList timeStamps) {
		setGroups(timeStamps);
	}

	public ArrayList<SignatureTimeStamp> getSignatureTimeStamps() {
		return getSections();
	}

	public ArrayList<SigAndRefsTimeStamp> getSigAndRefsTimeStamps() {
		return getBlocks();
	}

	public ArrayList<ArchiveTimeStamp> getArchiveTimeStamps() {
		return getLinks();
	}

	public ArrayList<XmlSignature> getValidationData() {
		return getItems();
	}

	public CertificateValues getCertificateValues() {
		return getMenu();
	}

	public void setCertificateValues(CertificateValues certificateValues) {
		setMenu(certificateValues);
	}

	public RevocationValues getRevocationValues() {
		return getBody();
	}

	public void setRevocationValues(RevocationValues revocationValues) {
		setBody(revocationValues);
	}

	// the names of the parts in the order in which they were read or set
	public ArrayList<String> getElementOrder() {
		return getUsedNames();
	}
}
