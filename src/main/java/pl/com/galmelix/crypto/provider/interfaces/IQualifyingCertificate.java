package pl.com.galmelix.crypto.provider.interfaces;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.crypto.provider.KeyCertInfo;

/**
 * Interface provides abstract methods for certificate validation.
 */
public interface IQualifyingCertificate {
	
	/**
	 * Checks whether a certificate is a qualified signature.
	 * 
	 * @param certInfo - the certificate to be checked
	 * @return true if the certificate is a qualified ones, elsewhere false.
	 */
	boolean isQualifyingCertificicate(KeyCertInfo certInfo) throws InvalidBERException, NoSuchFieldException;
	
	/**
	 * Checks whether a certificate is a personal ones.
	 * 
	 * @param keyCertInfo - the certificate to be checked
	 * @return true if the certificate is personal ones, elsewhere false.
	 */
	boolean isPolishPersonalCertificicate(KeyCertInfo keyCertInfo);
}
