package pl.com.galmelix.crypto.library.properties;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.crypto.library.CommitmentType;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.xml.elements.SignatureProductionPlace;

/**
 * What to sign with and how: the format, the key and certificate, the digest and the XAdES
 * and CAdES options.
 */
public class SigningProperties {

	/**
	 * Until changed, a job makes a XAdES-BES signature with the library's default digest.
	 */
	private SignatureType signatureType = SignatureType.XAdES_BES;
	private SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.getDefault();
	/**
	 * Null until set; nothing here checks that a key is given before signing.
	 */
	private KeyCertInfo keyCertInfo;
	private LocalStore localStore;
	private IPublicProvider publicProvider;
	/**
	 * Held as a charset name, not a Charset, so a misspelt name shows up only where it is used.
	 */
	private String encoding = "UTF-8";
	private URI dataLocation;
	/**
	 * Starts empty, not null, but setReferenceWrappers(null) can still leave it null.
	 */
	private List<ReferenceWrapper> referenceWrappers = new ArrayList<ReferenceWrapper>();
	private TimeStampingProperties timeStampingProperties;
	private TimeStampingProperties contentTimeStamp;
	/**
	 * NOT_SET is the default, not null, so callers can test it without a null check.
	 */
	private CommitmentType commitmentType = CommitmentType.NOT_SET;
	private String claimedRole;
	private SignatureProductionPlace signatureProductionPlace;
	private SignaturePolicyProperties signaturePolicyProperties;
	private String counterSignatureSigId;
	/**
	 * Every option flag starts false; a job that sets none gets the plainest form of the chosen
	 * signature type.
	 */
	private boolean dataAttach = false;
	private boolean enveloped = false;
	private boolean asic = false;
	private boolean counterSignature = false;
	private boolean parallelSignature = false;
	private boolean encodeToBase64 = false;
	private boolean eDeklaracja = false;
	private boolean removeExistedSignature = false;

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public SupportedDigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(SupportedDigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public KeyCertInfo getKeyCertInfo() {
		return keyCertInfo;
	}

	public void setKeyCertInfo(KeyCertInfo keyCertInfo) {
		this.keyCertInfo = keyCertInfo;
	}

	public LocalStore getLocalStore() {
		return localStore;
	}

	public void setLocalStore(LocalStore localStore) {
		this.localStore = localStore;
	}

	/**
	 * @return the provider that hashes and encodes; the software provider unless one was set
	 */
	public synchronized IPublicProvider getPublicProvider() {
		if (publicProvider == null) {
			publicProvider = new PublicProvider();
		}
		return publicProvider;
	}

	public void setPublicProvider(IPublicProvider publicProvider) {
		this.publicProvider = publicProvider;
	}

	/**
	 * @return the character encoding of the XML written
	 */
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return the location of the data being signed
	 */
	public URI getDataLocation() {
		return dataLocation;
	}

	public void setDataLocation(URI dataLocation) {
		this.dataLocation = dataLocation;
	}

	/**
	 * @return further data that the signature references
	 */
	public List<ReferenceWrapper> getReferenceWrappers() {
		// The live list is returned, not a copy, so callers that add to it change what gets
		// signed.
		return referenceWrappers;
	}

	/**
	 * The list is kept as given, so later changes to the caller's list show up here.
	 */
	public void setReferenceWrappers(List<ReferenceWrapper> referenceWrappers) {
		this.referenceWrappers = referenceWrappers;
	}

	/**
	 * Recreates the list when setReferenceWrappers(null) left none, so adding never fails on a
	 * null list.
	 */
	public void addReferenceWrapper(ReferenceWrapper referenceWrapper) {
		if (referenceWrappers == null) {
			referenceWrappers = new ArrayList<ReferenceWrapper>();
		}
		referenceWrappers.add(referenceWrapper);
	}

	/**
	 * @return where the signature time stamps come from
	 */
	public TimeStampingProperties getTimeStampingProperties() {
		return timeStampingProperties;
	}

	public void setTimeStampingProperties(TimeStampingProperties timeStampingProperties) {
		this.timeStampingProperties = timeStampingProperties;
	}

	/**
	 * @return where a content time stamp comes from, or null for none
	 */
	public TimeStampingProperties getContentTimeStamp() {
		return contentTimeStamp;
	}

	public void setContentTimeStamp(TimeStampingProperties contentTimeStamp) {
		this.contentTimeStamp = contentTimeStamp;
	}

	public CommitmentType getCommitmentType() {
		return commitmentType;
	}

	public void setCommitmentType(CommitmentType commitmentType) {
		this.commitmentType = commitmentType;
	}

	public String getClaimedRole() {
		return claimedRole;
	}

	public void setClaimedRole(String claimedRole) {
		this.claimedRole = claimedRole;
	}

	public SignatureProductionPlace getSignatureProductionPlace() {
		return signatureProductionPlace;
	}

	public void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) {
		this.signatureProductionPlace = signatureProductionPlace;
	}

	public SignaturePolicyProperties getSignaturePolicyProperties() {
		return signaturePolicyProperties;
	}

	public void setSignaturePolicyProperties(SignaturePolicyProperties signaturePolicyProperties) {
		this.signaturePolicyProperties = signaturePolicyProperties;
	}

	/**
	 * @return the id of the signature a counter-signature is made on
	 */
	public String getCounterSignatureSigId() {
		return counterSignatureSigId;
	}

	public void setCounterSignatureSigId(String counterSignatureSigId) {
		this.counterSignatureSigId = counterSignatureSigId;
	}

	/**
	 * @return true when the signed data goes inside the signature
	 */
	public boolean isDataAttach() {
		return dataAttach;
	}

	public void setDataAttach(boolean dataAttach) {
		this.dataAttach = dataAttach;
	}

	/**
	 * @return true when the signature goes inside the signed XML document
	 */
	public boolean isEnveloped() {
		return enveloped;
	}

	public void setEnveloped(boolean enveloped) {
		this.enveloped = enveloped;
	}

	/**
	 * @return true when the signature and data are put in an ASiC-S container
	 */
	public boolean isAsic() {
		return asic;
	}

	public void setAsic(boolean asic) {
		this.asic = asic;
	}

	public boolean isCounterSignature() {
		return counterSignature;
	}

	public void setCounterSignature(boolean counterSignature) {
		this.counterSignature = counterSignature;
	}

	public boolean isParallelSignature() {
		return parallelSignature;
	}

	public void setParallelSignature(boolean parallelSignature) {
		this.parallelSignature = parallelSignature;
	}

	public boolean isEncodeToBase64() {
		return encodeToBase64;
	}

	public void setEncodeToBase64(boolean encodeToBase64) {
		this.encodeToBase64 = encodeToBase64;
	}

	/**
	 * @return true when the signature is written in the plain form a tax declaration needs
	 */
	public boolean isEDeklaracja() {
		return eDeklaracja;
	}

	public void setEDeklaracja(boolean eDeklaracja) {
		this.eDeklaracja = eDeklaracja;
	}

	/**
	 * @return true when signatures already in the document are removed first
	 */
	public boolean isRemoveExistedSignature() {
		return removeExistedSignature;
	}

	public void setRemoveExistedSignature(boolean removeExistedSignature) {
		this.removeExistedSignature = removeExistedSignature;
	}
}
