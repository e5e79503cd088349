/*
 * Answers whether a certificate is qualified, or is a Polish personal certificate, by handing its
 * decoded form and a LocalStore to ASN1Utils. The store is captured in the constructor. Both the
 * constructor and the qualification check behave differently depending on whether LocalStore
 * currently returns XML nodes. The message for a null store is built once at class load.
 */
package pl.com.galmelix.localstore;

import java.util.Date;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.asn1.QualificationType;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.interfaces.IQualifyingCertificate;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.xml.AbstractXmlNode;

public class QualifyingCertificate implements IQualifyingCertificate {

	private LocalStore localStore;
	
	/**
	 * Without XML nodes, the store stays null and the argument is not checked. With XML nodes, a
	 * null store is refused with an IllegalArgumentException.
	 */
	public QualifyingCertificate(LocalStore localStore2) {
		AbstractXmlNode[] nodes = LocalStore.getXmlNodes();
		this.localStore = null;
		if (null == nodes) {
			return;
		}
		
		if (null == localStore2) {
			throw new IllegalArgumentException(nullStoreMessage);
		}
		
		localStore = localStore2;
	}

	@Override
	public boolean isQualifyingCertificicate(KeyCertInfo certInfo)
			throws InvalidBERException, NoSuchFieldException {
		
		// Read once before the check, so the early return below uses the node state seen when the
		// call started.
		AbstractXmlNode[] nodes = LocalStore.getXmlNodes();
		boolean result = false;
		try {
			// Qualification is judged against the current date.
			QualificationType qualificationType = ASN1Utils.getQualificationType(
					certInfo.getCertDecoded(), localStore, new Date());
			result = QualificationType.QUALIFIED.equals(qualificationType);
			// Without XML nodes, the plain QUALIFIED result is returned and the settings-based key
			// usage check is skipped.
			if (null == nodes) {
				return result;
			}
			if (result) {
				// when the settings require it, a qualified certificate must also allow non-repudiation
				if (SdkSettings.isQualifiedNonrepudation()) {
					result = certInfo.hasKeyUsageId(1);
				}
			}
		} catch (CryptoException e) {
			// The CryptoException is printed and then rethrown as a NoSuchFieldException that
			// carries only its message, so the original exception is not attached as the cause.
			e.printStackTrace();
			throw new NoSuchFieldException(e.getMessage());
		}
		
		return result;	
	}
	
	@Override
	public boolean isPolishPersonalCertificicate(KeyCertInfo certInfo) {
		// Uses the store captured by the constructor, which stays null when there were no XML
		// nodes at construction.
		return ASN1Utils.isPolishPersonalCertificate(
				certInfo.getCertDecoded(), localStore);
	}
	private static final String nullStoreMessage;
	
	static {
		String result = "";
		char[] c = result.toCharArray();
		int k = 0;
		int mask;
		while (k < c.length) {
			switch (k % 7) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 29;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 127;
					break;
				case 4:
					mask = 90;
					break;
				case 5:
					mask = 86;
					break;
				default:
					mask = 22;
			}
			// Each char is XORed with 52 combined with a mask chosen by position modulo 7.
			c[k] = (char) (c[k] ^ (52 ^ mask));
			k++;
		}
		nullStoreMessage = (new String(c)).intern();
	}
}
