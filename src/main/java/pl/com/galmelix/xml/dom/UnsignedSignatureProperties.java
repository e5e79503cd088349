package pl.com.galmelix.xml.dom;

import java.util.ArrayList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.xades.CertificateRefs;
import pl.com.galmelix.xml.xades.RevocationRefs;
import pl.com.galmelix.xml.xmldsig.ArchiveTimeStamp;
import pl.com.galmelix.xml.xmldsig.SigAndRefsTimeStamp;
import pl.com.galmelix.xml.xmldsig.SignatureTimeStamp;
import pl.com.galmelix.xml.xmldsig.XmlSignature;

/**
 * The unsigned signature properties; {@link XmlTemplate} is the element that holds them. This type
 * gives its parts their XAdES names.
 */
public abstract class UnsignedSignatureProperties extends AbstractXmlNode {

	/**
	 * A raw list: its entries have no declared type.
	 */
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

	public abstract CrlRevocationRefs getHead();

	public abstract void setHead(CrlRevocationRefs head);

	public abstract Footer getFooter();

	public abstract void setFooter(Footer footer);

	public abstract Sidebar getSidebar();

	public abstract Header getHeader();

	public abstract Aside getAside();

	public abstract OcspValues getToolbar();

	// the time stamps over the signature and its references
	public ArrayList getTimeStamps() {
		// Forwards to getGroups; this class keeps no list of its own.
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

	// the parts that the validation data of XAdES-C and -A add: the complete certificate and
	// revocation references (CertificateRefs and RevocationRefs are the elements written for them),
	// the attribute certificate and revocation references, and the attribute authorities'
	// certificates and revocation values
	public Footer getCertificateRefs() {
		return getFooter();
	}

	/**
	 * The argument is stored through setFooter, so it is read back as a Footer.
	 */
	public void setCertificateRefs(CertificateRefs certificateRefs) {
		setFooter(certificateRefs);
	}

	public CrlRevocationRefs getRevocationRefs() {
		return getHead();
	}

	/**
	 * The argument is stored through setHead and read back as a CrlRevocationRefs.
	 */
	public void setRevocationRefs(RevocationRefs revocationRefs) {
		setHead(revocationRefs);
	}

	public Sidebar getAttributeCertificateRefs() {
		return getSidebar();
	}

	public Header getAttributeRevocationRefs() {
		return getHeader();
	}

	public Aside getAttributeCertificateValues() {
		return getAside();
	}

	public OcspValues getAttributeRevocationValues() {
		return getToolbar();
	}

	// the names of the parts in the order in which they were read or set
	public ArrayList<String> getElementOrder() {
		// Forwards to getUsedNames, which decides how the order is kept.
		return getUsedNames();
	}
}
