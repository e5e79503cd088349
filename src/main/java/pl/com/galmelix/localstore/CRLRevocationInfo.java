/*
 * Holds CRL-based revocation data: a current CRL, a list of historical CRLs, the CRL used for
 * verification, and the addresses these come from. An object is built from already parsed CRLs,
 * from the encoded bytes of one CRL, or from addresses alone, and it always reports the CRL
 * revocation type. Several of these paths depend on whether LocalStore currently returns XML
 * nodes.
 */
package pl.com.galmelix.localstore;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.asn1.CertificateRevocationList;
import pl.com.galmelix.xml.AbstractXmlNode;

public class CRLRevocationInfo implements RevocationInformation {
	
	private CertificateRevocationList crlUsedToVerify;

	public CertificateRevocationList getCrlUsedToVerify() {
		return crlUsedToVerify;
	}

	public void setCrlUsedToVerify(CertificateRevocationList crlUsedToVerify) {
		this.crlUsedToVerify = crlUsedToVerify;
	}

	private CertificateRevocationList currentCrl = null;

	public CertificateRevocationList getCurrentCrl() {
		return currentCrl;
	}

	/**
	 * Returns the live internal list, so changes made by the caller affect this object.
	 */
	public List<CertificateRevocationList> getHistoricalCRLs() {
		return historicalCRLs;
	}

	/**
	 * The stored list is cleared first, so no earlier entries remain after a replacement.
	 */
	private void replaceHistoricalCRLs(List<CertificateRevocationList> list) {
		AbstractXmlNode[] nodes = LocalStore.getXmlNodes();
		historicalCRLs.clear();
		List<CertificateRevocationList> target = list;
		if (nodes != null) {
			if (null == list) {
				return;
			}
			target = historicalCRLs;
		}

		target.addAll(list);
	}

	private String crlAddress = "";
	private List<String> historicalCRLsAddresses = new ArrayList<String>();
	private List<CertificateRevocationList> historicalCRLs = new ArrayList<CertificateRevocationList>();


	public CRLRevocationInfo(CertificateRevocationList currentCrl,
			List<CertificateRevocationList> historicalCRLs) {
		this.currentCrl = currentCrl;
		replaceHistoricalCRLs(historicalCRLs);
	}	
	
	public CRLRevocationInfo(CertificateRevocationList currentCrl) {
		this.currentCrl = currentCrl;
	}

	/**
	 * A parsing failure surfaces as one of the declared CRL, certificate or BER exceptions, and no
	 * object is created.
	 */
	public CRLRevocationInfo(byte[] data) throws CRLException,
	CertificateException, InvalidBERException {
		this.currentCrl = CertificateRevocationList.parse(data);
	}

	public String getCRLAddress() {
		return crlAddress;
	}

	public void setCRLAddress(String crlAddress) {
		this.crlAddress = crlAddress;
	}

	public List<String> getHistoricalCRLsAddresses() {
		return historicalCRLsAddresses;
	}

	/**
	 * Copies the entries into the existing list instead of keeping the caller's list. The argument
	 * must not be null, and later changes to it are not seen here.
	 */
	public void setHistoricalCRLsAddresses(List<String> historicalCRLsAddresses) {
		this.historicalCRLsAddresses.clear();
		this.historicalCRLsAddresses.addAll(historicalCRLsAddresses);
	}

	/**
	 * When LocalStore has XML nodes, the address is stored, and a null list leaves the empty
	 * default in place. In every other case the given list replaces the default and is kept by
	 * reference, not copied.
	 */
	public CRLRevocationInfo(String crlAddress,
			List<String> historicalCRLsAddresses) {
		AbstractXmlNode[] nodes = LocalStore.getXmlNodes();
		if (nodes != null) {
			this.crlAddress = crlAddress;
			if (null == historicalCRLsAddresses) {
				return;
			}
		}
		this.historicalCRLsAddresses = historicalCRLsAddresses;
	}

	@Override
	public RevocationType getRevocationType() {
		return RevocationType.CRL;
	}

}
