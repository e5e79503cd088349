package pl.com.galmelix.crypto.library.properties;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.localstore.LocalStore;

/**
 * How to verify: at what date, against which store, with which revocation checks, and where
 * the signed data is found.
 */
public class VerifyingProperties {

	/**
	 * Null until set; unlike SigningProperties, no type is assumed.
	 */
	private SignatureType signatureType;
	private SignatureType newSignatureType;
	/**
	 * Set when this object is constructed, not when verification runs, so an instance kept for
	 * later checks certificates at its creation time unless the date is reset.
	 */
	private Date verifyingDate = new Date();
	private LocalStore localStore;
	private TimeStampingProperties timeStampingProperties;
	/**
	 * Starts empty, but setReferenceWrappers(null) can leave it null; addReferenceWrapper
	 * recreates it in that case.
	 */
	private List<ReferenceWrapper> referenceWrappers = new ArrayList<ReferenceWrapper>();
	private URI signatureFileLocation;
	private URI signatureFileURI;
	private URI documentDependenciesFolder;
	/**
	 * The array is held as given, not copied, so later writes by the caller change the data being
	 * verified.
	 */
	private byte[] signedDataBuffer;
	/**
	 * All checks default to off: no CRL lookup, no use of the revocation values inside the
	 * signature, and a full path check rather than only the cryptographic one.
	 */
	private boolean verifyOnCRL = false;
	private boolean verifyWithInternalRevocationValues = false;
	private boolean performOnlyCryptoVerification = false;

	/**
	 * @return the detected type of the signature being verified
	 */
	public SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * @return the type a verified signature is to be raised to, or null to leave it
	 */
	public SignatureType getNewSignatureType() {
		return newSignatureType;
	}

	public void setNewSignatureType(SignatureType newSignatureType) {
		this.newSignatureType = newSignatureType;
	}

	/**
	 * @return the date the certificates are checked at
	 */
	public Date getVerifyingDate() {
		// The stored Date is returned itself; since Date is mutable, a caller that changes it
		// moves the verification date too.
		return verifyingDate;
	}

	public void setVerifyingDate(Date verifyingDate) {
		this.verifyingDate = verifyingDate;
	}

	public LocalStore getLocalStore() {
		return localStore;
	}

	public void setLocalStore(LocalStore localStore) {
		this.localStore = localStore;
	}

	public TimeStampingProperties getTimeStampingProperties() {
		return timeStampingProperties;
	}

	public void setTimeStampingProperties(TimeStampingProperties timeStampingProperties) {
		this.timeStampingProperties = timeStampingProperties;
	}

	/**
	 * @return the data that the signature references, where it is not found by its URI
	 */
	public List<ReferenceWrapper> getReferenceWrappers() {
		return referenceWrappers;
	}

	public void setReferenceWrappers(List<ReferenceWrapper> referenceWrappers) {
		this.referenceWrappers = referenceWrappers;
	}

	/**
	 * Recreates the list when setReferenceWrappers(null) left none.
	 */
	public void addReferenceWrapper(ReferenceWrapper referenceWrapper) {
		if (referenceWrappers == null) {
			referenceWrappers = new ArrayList<ReferenceWrapper>();
		}
		referenceWrappers.add(referenceWrapper);
	}

	/**
	 * @return the folder of the signature file; relative references are resolved against it
	 */
	public URI getSignatureFileLocation() {
		return signatureFileLocation;
	}

	public void setSignatureFileLocation(URI signatureFileLocation) {
		this.signatureFileLocation = signatureFileLocation;
	}

	/**
	 * @return the signature file itself
	 */
	public URI getSignatureFileURI() {
		return signatureFileURI;
	}

	public void setSignatureFileURI(URI signatureFileURI) {
		this.signatureFileURI = signatureFileURI;
	}

	/**
	 * @return a folder relative references are resolved against first, or null
	 */
	public URI getDocumentDependenciesFolder() {
		return documentDependenciesFolder;
	}

	public void setDocumentDependenciesFolder(URI documentDependenciesFolder) {
		this.documentDependenciesFolder = documentDependenciesFolder;
	}

	/**
	 * @return the signed content when it does not come from a file (S/MIME)
	 */
	public byte[] getSignedDataBuffer() {
		return signedDataBuffer;
	}

	public void setSignedDataBuffer(byte[] signedDataBuffer) {
		this.signedDataBuffer = signedDataBuffer;
	}

	public boolean isVerifyOnCRL() {
		return verifyOnCRL;
	}

	public void setVerifyOnCRL(boolean verifyOnCRL) {
		this.verifyOnCRL = verifyOnCRL;
	}

	/**
	 * @return true when the revocation values inside the signature are used
	 */
	public boolean isVerifyWithInternalRevocationValues() {
		return verifyWithInternalRevocationValues;
	}

	public void setVerifyWithInternalRevocationValues(boolean verifyWithInternalRevocationValues) {
		this.verifyWithInternalRevocationValues = verifyWithInternalRevocationValues;
	}

	/**
	 * @return true when only the signature value is checked, not the certificate path
	 */
	public boolean isPerformOnlyCryptoVerification() {
		return performOnlyCryptoVerification;
	}

	public void setPerformOnlyCryptoVerification(boolean performOnlyCryptoVerification) {
		this.performOnlyCryptoVerification = performOnlyCryptoVerification;
	}
}
