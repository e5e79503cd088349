/*
 * Checks one certificate in the steps that verifyCertificate runs in order. buildPath walks up
 * from the end certificate, one issuer at a time, through the CA certificates of the configured
 * local store and an optional extra store, until it reaches a trusted one. validatePath checks
 * every certificate's dates and lets the JDK PKIX validator check the chain, with that trusted
 * certificate as anchor. checkPurpose asks for the time-stamping usage when required, and
 * checkRevocation settles each non-anchor certificate with OCSP answers and CRLs from the stores,
 * a cache shared by all instances, or the network. Each failure ends the check with a
 * CertVerificationException carrying one of its codes. The path certificates and the revocation
 * data used are kept in two lists that each call resets.
 */
package pl.com.galmelix.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.asn1.CertificateRevocationList;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.localstore.CACert;
import pl.com.galmelix.localstore.CRLRevocationInfo;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.localstore.OCSPRevocationInfo;
import pl.com.galmelix.localstore.RevocationInformation;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.xml.tasks.CRL;
import pl.com.galmelix.xml.tasks.CRLSerialNumber;
import pl.com.galmelix.xml.tasks.CRLThisUpdate;
import pl.com.galmelix.xml.tasks.Issuer;
import pl.com.galmelix.xml.tasks.RevocationInfo;

/**
 * Builds a certificate's path up to a trusted CA certificate of the local store (and of the
 * store that a signature or a time stamp token brings along), checks it with the JDK's PKIX
 * validator at the verifying date, and checks the revocation status of each certificate with
 * the OCSP answers and CRLs at hand, or fetched from the addresses the certificates give.
 */
public class CertVerifier {

	/** Purpose: signing, no extra check of the end certificate. */
	public static final int PURPOSE_SIGNING = 1;
	/** Purpose: time stamping, the end certificate must allow id-kp-timeStamping. */
	public static final int PURPOSE_TIME_STAMPING = 4;

	/**
	 * buildPath loops while the path holds at most 16 certificates, so the longest path it can
	 * finish is 16; when the 16th is still not trusted, a 17th is added, the loop ends and
	 * NO_ISSUER is thrown.
	 */
	private static final int MAX_PATH_LENGTH = 16;
	/**
	 * Static, so OCSP answers fetched by one instance are reused by later checks of every
	 * instance; keys come from the issuer's name and the certificate, and only answers that
	 * applyOcsp accepted are stored.
	 */
	private static final OcspCache ocspCache = new OcspCache();

	/**
	 * Never null, because the constructor falls back to default properties; it supplies the local
	 * store, the default verifying date and whether CRL checks may fetch data.
	 */
	private final VerifyingProperties properties;
	private final IPublicProvider publicProvider;
	/**
	 * May be null; only applyCrl writes to it, and only when a CRL lists the certificate as
	 * revoked by the verifying date.
	 */
	private final VerifyingResultWrapper resultWrapper;
	/**
	 * Every date test in validatePath, applyCrl and applyOcsp compares against this value, which
	 * setVerifyingDate may change between checks.
	 */
	private Date verifyingDate;
	/**
	 * The getter returns this same list object, which the next verifyCertificate clears and
	 * refills.
	 */
	private final ArrayList<Certificate> certificateValues = new ArrayList<Certificate>();
	/**
	 * Entries are added as each OCSP answer or CRL is applied, so after a failure it holds the
	 * data gathered up to the certificate that failed.
	 */
	private final ArrayList<RevocationInformation> revocationInfos = new ArrayList<RevocationInformation>();

	public CertVerifier(VerifyingProperties properties, IPublicProvider publicProvider, Date verifyingDate,
			VerifyingResultWrapper resultWrapper) {
		this.properties = properties != null ? properties : new VerifyingProperties();
		this.publicProvider = publicProvider != null ? publicProvider : new PublicProvider();
		// Set after properties, because the fallback date is read from the properties already
		// chosen.
		this.verifyingDate = verifyingDate != null ? verifyingDate : this.properties.getVerifyingDate();
		this.resultWrapper = resultWrapper;
	}

	public IPublicProvider getPublicProvider() {
		return publicProvider;
	}

	public Date getVerifyingDate() {
		return verifyingDate;
	}

	public void setVerifyingDate(Date verifyingDate) {
		this.verifyingDate = verifyingDate;
	}

	/** The certificates of the last checked path, without the end certificate. */
	public ArrayList<Certificate> getCertificateValues() {
		return certificateValues;
	}

	/** The CRLs and OCSP answers used in the last check. */
	public ArrayList<RevocationInformation> getRevocationInfos() {
		return revocationInfos;
	}

	/** Whether the certificate is valid at the date. */
	public static boolean checkCertificateValidity(Certificate certificate, Date date) {
		// Both ends count as valid: a date equal to notBefore or to notAfter passes.
		// verifyCertificate does not call this; it checks dates through
		// X509Certificate.checkValidity.
		return !date.before(certificate.getInfo().getNotBefore()) && !date.after(certificate.getInfo().getNotAfter());
	}

	/** Whether the certificate was issued by the issuer: names match and its key verifies the signature. */
	public static boolean simpleVerifyCertificate(Certificate certificate, Certificate issuer) {
		try {
			// Converts the subject to a JDK certificate and lets a CACert built around the issuer
			// decide; an encoding that cannot be parsed counts as not issued by it.
			return new CACert(issuer).isIssuerOf(CACert.toX509(certificate.getEncoded()));
		} catch (CertificateException e) {
			return false;
		}
	}

	/**
	 * Checks the certificate at the verifying date.
	 *
	 * @param certificate the certificate
	 * @param online whether revocation data may be fetched from the addresses in the certificates
	 *            (when the properties ask for revocation checks)
	 * @param purpose {@link #PURPOSE_SIGNING} or {@link #PURPOSE_TIME_STAMPING}
	 * @param extraStore certificates, CRLs and OCSP answers brought by the signature or token, or null
	 */
	public void verifyCertificate(Certificate certificate, boolean online, int purpose, LocalStore extraStore)
			throws CertVerificationException {
		// Cleared first, so results never mix with those of an earlier check, even when this check
		// fails part way.
		certificateValues.clear();
		revocationInfos.clear();
		// The configured store comes first and the extra one second; the identity test keeps the
		// same store from being searched twice. The order matters, because findTrusted and
		// findIssuer scan the stores in this order.
		List<LocalStore> stores = new ArrayList<LocalStore>();
		if (properties.getLocalStore() != null) {
			stores.add(properties.getLocalStore());
		}
		if (extraStore != null && extraStore != properties.getLocalStore()) {
			stores.add(extraStore);
		}
		X509Certificate end;
		try {
			end = CACert.toX509(certificate.getEncoded());
		} catch (CertificateException e) {
			throw new CertVerificationException(e.getMessage(), CertVerificationException.PATH_INVALID, e);
		}
		// The path must exist before the later steps, which need each certificate's issuer;
		// revocation is checked only after the dates, the chain and the purpose have all passed.
		List<X509Certificate> path = buildPath(end, stores);
		validatePath(path);
		checkPurpose(end, purpose);
		// Fetching needs both the caller's permission and the CRL flag of the properties; without
		// it, only data already in the stores or the cache is used.
		boolean fetch = online && properties.isVerifyOnCRL();
		// Pairs each certificate with the next one, its issuer, so the trusted last certificate
		// gets no check of its own. For a path of end, CA and root the pairs are (end, CA) and
		// (CA, root).
		for (int i = 0; i + 1 < path.size(); i++) {
			checkRevocation(path.get(i), path.get(i + 1), stores, fetch);
		}
		// Starts at 1 to leave out the end certificate; the trusted anchor is included.
		for (int i = 1; i < path.size(); i++) {
			try {
				certificateValues.add(new Certificate(path.get(i).getEncoded()));
			} catch (Exception e) {
				throw new CertVerificationException(e.getMessage(), CertVerificationException.PATH_INVALID, e);
			}
		}
	}

	/**
	 * Matches on the exact encoding, not on names, so a certificate counts as trusted only when a
	 * store holds that very certificate marked trusted. Returns the first such match in store
	 * order, or null.
	 */
	private static CACert findTrusted(X509Certificate certificate, List<LocalStore> stores) throws CertificateException {
		byte[] encoded = certificate.getEncoded();
		for (LocalStore store : stores) {
			for (CACert caCert : store.getCACerts()) {
				if (caCert.isTrusted() && caCert.isSame(encoded)) {
					return caCert;
				}
			}
		}
		return null;
	}

	/**
	 * A trusted issuer from any store wins; otherwise the first untrusted one is returned, so the
	 * path can keep climbing through intermediates. Example: with stores A and B, where A holds an
	 * untrusted issuer X and B a trusted issuer Y, Y is returned.
	 */
	private static CACert findIssuer(X509Certificate certificate, List<LocalStore> stores) {
		CACert untrusted = null;
		for (LocalStore store : stores) {
			for (CACert caCert : store.getCACerts()) {
				if (caCert.isIssuerOf(certificate)) {
					if (caCert.isTrusted()) {
						return caCert;
					}
					if (untrusted == null) {
						untrusted = caCert;
					}
				}
			}
		}
		return untrusted;
	}

	// end certificate first, a trusted CA certificate of the stores last
	private List<X509Certificate> buildPath(X509Certificate end, List<LocalStore> stores) throws CertVerificationException {
		List<X509Certificate> path = new ArrayList<X509Certificate>();
		path.add(end);
		try {
			// Each round either ends at a trusted certificate or adds one issuer to the path.
			while (path.size() <= MAX_PATH_LENGTH) {
				X509Certificate last = path.get(path.size() - 1);
				if (findTrusted(last, stores) != null) {
					return path;
				}
				CACert issuer = findIssuer(last, stores);
				// Stops when there is no issuer, when the issuer found is the last certificate
				// itself (self-issued but not trusted), or when it would loop back to a
				// certificate already in the path; each case ends in NO_ISSUER.
				if (issuer == null || issuer.isSame(last.getEncoded()) || path.contains(issuer.getX509Certificate())) {
					break;
				}
				path.add(issuer.getX509Certificate());
			}
		} catch (CertificateException e) {
			throw new CertVerificationException(e.getMessage(), CertVerificationException.PATH_INVALID, e);
		}
		// The message names the issuer of the last certificate reached, the one that could not be
		// found or trusted.
		X509Certificate last = path.get(path.size() - 1);
		throw new CertVerificationException("No trusted issuer for " + last.getIssuerX500Principal().getName(),
				CertVerificationException.NO_ISSUER);
	}

	private void validatePath(List<X509Certificate> path) throws CertVerificationException {
		// buildPath leaves the trusted certificate last; it becomes the PKIX trust anchor and is
		// kept out of the CertPath handed to the validator.
		X509Certificate anchor = path.get(path.size() - 1);
		try {
			// The anchor's dates are checked here because it is not part of the CertPath that the
			// validator receives.
			anchor.checkValidity(verifyingDate);
		} catch (Exception e) {
			throw new CertVerificationException(anchor.getSubjectX500Principal().getName() + ": " + e.getMessage(),
					CertVerificationException.NOT_VALID, e);
		}
		// A trusted end certificate on its own leaves nothing to validate, so it passes once its
		// dates are good.
		if (path.size() == 1) {
			return;
		}
		// Runs from the end certificate upward, so the error names the first certificate found out
		// of its dates; the anchor is checked again on the way.
		for (X509Certificate certificate : path) {
			try {
				certificate.checkValidity(verifyingDate);
			} catch (Exception e) {
				throw new CertVerificationException(certificate.getSubjectX500Principal().getName() + ": " + e.getMessage(),
						CertVerificationException.NOT_VALID, e);
			}
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			CertPath certPath = factory.generateCertPath(path.subList(0, path.size() - 1));
			PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
			// Revocation is off here because checkRevocation handles it with the data of the
			// stores; setting the date makes PKIX judge validity at the verifying date rather than
			// now.
			parameters.setRevocationEnabled(false);
			parameters.setDate(verifyingDate);
			CertPathValidator.getInstance("PKIX").validate(certPath, parameters);
		} catch (Exception e) {
			throw new CertVerificationException(e.getMessage(), CertVerificationException.PATH_INVALID, e);
		}
	}

	private static void checkPurpose(X509Certificate end, int purpose) throws CertVerificationException {
		// Only time stamping has a check; any other purpose value passes.
		if (purpose != PURPOSE_TIME_STAMPING) {
			return;
		}
		try {
			List<String> usages = end.getExtendedKeyUsage();
			// The extended key usage must list id-kp-timeStamping; getExtendedKeyUsage gives null
			// when the extension is missing, so such a certificate fails.
			if (usages != null && usages.contains(KeyPurposeId.id_kp_timeStamping.getId())) {
				return;
			}
		} catch (CertificateException e) {
			// no readable extended key usage: not a time stamping certificate
		}
		throw new CertVerificationException(end.getSubjectX500Principal().getName() + ": not a time stamping certificate",
				CertVerificationException.WRONG_PURPOSE);
	}

	/**
	 * Sources are tried in this order: OCSP answers from the stores and then the cache; the newest
	 * fitting CRL held in the stores; and, only when fetching is allowed, OCSP responders and CRL
	 * addresses in the order SdkSettings chooses. The first source that settles the status ends
	 * the check.
	 */
	private void checkRevocation(X509Certificate certificate, X509Certificate issuer, List<LocalStore> stores, boolean fetch)
			throws CertVerificationException {
		String ocspKey = null;
		try {
			// A failure leaves the key null, which turns off both the cache lookup and storing for
			// this certificate.
			ocspKey = ocspCache.buildKey(issuer.getSubjectX500Principal().getName(), new Certificate(certificate.getEncoded()));
		} catch (Exception e) {
			// no cache key: the cache is not used for this certificate
		}
		List<OCSPRevocationInfo> ocspAnswers = new ArrayList<OCSPRevocationInfo>();
		for (LocalStore store : stores) {
			ocspAnswers.addAll(store.getOcspResponses());
		}
		// The cached answer is tried after every answer held in the stores.
		if (ocspKey != null && ocspCache.lookup(ocspKey) != null) {
			ocspAnswers.add(ocspCache.lookup(ocspKey));
		}
		for (OCSPRevocationInfo info : ocspAnswers) {
			// applyOcsp returns false for answers about another certificate or not signed for this
			// issuer, so the loop goes on; a revoked or unknown status throws and ends the check.
			if (applyOcsp(info, certificate, issuer)) {
				return;
			}
		}
		X509CRL best = null;
		for (LocalStore store : stores) {
			for (X509CRL crl : store.getCRLs()) {
				// Among fitting CRLs the one with the latest thisUpdate wins; on equal dates the
				// first one found is kept.
				if (crlFits(crl, issuer) && (best == null || crl.getThisUpdate().after(best.getThisUpdate()))) {
					best = crl;
				}
			}
		}
		if (best != null) {
			// A held CRL ends the check unless it lists the certificate as revoked by the
			// verifying date, so the network is not consulted.
			applyCrl(best, certificate, issuer);
			return;
		}
		// Offline with nothing held for this certificate, the check ends here and the certificate
		// passes.
		if (!fetch) {
			return;
		}
		// True tries the OCSP responders before the CRL addresses; false tries them after.
		boolean ocspFirst = SdkSettings.isUseOCSPoverCRL();
		if (ocspFirst && fetchOcsp(certificate, issuer, ocspKey)) {
			return;
		}
		for (String address : crlAddresses(certificate)) {
			X509CRL crl = null;
			try {
				// A downloaded CRL that fits is also saved to the configured local store, so later
				// checks find it without fetching; a failed download or parse is logged and the
				// next address tried.
				byte[] data = DataReader.readData(new URI(address));
				crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
				if (crlFits(crl, issuer) && properties.getLocalStore() != null) {
					properties.getLocalStore().addCRL(data, false);
				}
			} catch (Exception e) {
				CryptoLogger.log(address + ": " + e.getMessage());
			}
			// A CRL that parsed but does not fit this issuer is skipped as well.
			if (crl != null && crlFits(crl, issuer)) {
				applyCrl(crl, certificate, issuer);
				return;
			}
		}
		if (!ocspFirst && fetchOcsp(certificate, issuer, ocspKey)) {
			return;
		}
		// Reached only when fetching was allowed but no responder and no address gave a usable
		// answer.
		throw new CertVerificationException(certificate.getSubjectX500Principal().getName() + ": revocation status unknown",
				CertVerificationException.REVOCATION_UNKNOWN);
	}

	// a CRL of the issuer, signed by it; a revocation counts only up to the verifying date
	private boolean crlFits(X509CRL crl, X509Certificate issuer) {
		// Issuer names must be equal and the CRL's signature must verify with the issuer's public
		// key; any failure to verify means the CRL does not fit.
		if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			crl.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void applyCrl(X509CRL crl, X509Certificate certificate, X509Certificate issuer) throws CertVerificationException {
		try {
			// The CRL is recorded as used before its entries are read; a failure to parse it into
			// the library's own form is only logged, and the revocation check goes on.
			CRLRevocationInfo info = new CRLRevocationInfo(CertificateRevocationList.parse(crl.getEncoded()));
			info.setCrlUsedToVerify(info.getCurrentCrl());
			revocationInfos.add(info);
		} catch (Exception e) {
			CryptoLogger.log(e.getMessage());
		}
		X509CRLEntry entry = crl.getRevokedCertificate(certificate.getSerialNumber());
		// Not listed, or revoked only after the verifying date, means good at that date: with a
		// revocation on day 10, a verifying date of day 5 passes and one of day 12 throws.
		if (entry == null || entry.getRevocationDate().after(verifyingDate)) {
			return;
		}
		if (resultWrapper != null) {
			CRL crlInfo = new CRL();
			crlInfo.setIssuer(new Issuer(crl.getIssuerX500Principal().getName()));
			// Holds the revoked certificate's serial number in lower-case hex, the form
			// BigInteger.toString(16) gives.
			crlInfo.setCrlSerialNumber(new CRLSerialNumber(certificate.getSerialNumber().toString(16)));
			crlInfo.setCrlThisUpdate(new CRLThisUpdate(DateUtils.formatDateSafe(crl.getThisUpdate())));
			RevocationInfo revocationInfo = new RevocationInfo();
			revocationInfo.setCrl(crlInfo);
			resultWrapper.setRevocationInfo(revocationInfo);
		}
		throw new CertVerificationException(certificate.getSubjectX500Principal().getName() + ": revoked on "
				+ entry.getRevocationDate(), CertVerificationException.REVOKED);
	}

	// true when the answer is about the certificate (and is then applied)
	private boolean applyOcsp(OCSPRevocationInfo info, X509Certificate certificate, X509Certificate issuer)
			throws CertVerificationException {
		BasicOCSPResp response = info.getBasicResponse();
		SingleResp single = null;
		try {
			DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
			X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
			// Picks the first single response whose serial number matches and whose issuer name
			// and key hashes match the issuer.
			for (SingleResp candidate : response.getResponses()) {
				CertificateID id = candidate.getCertID();
				if (id.getSerialNumber().equals(certificate.getSerialNumber())
						&& id.matchesIssuer(issuerHolder, digests)) {
					single = candidate;
					break;
				}
			}
			// An answer about another certificate, or not signed for this issuer, is skipped
			// rather than failing the check; so is any exception raised while matching or checking
			// signatures.
			if (single == null || !ocspSignedFor(response, issuer)) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		// Recorded only once the answer is known to be about this certificate and properly signed.
		revocationInfos.add(info);
		CertificateStatus status = single.getCertStatus();
		if (status == CertificateStatus.GOOD) {
			return true;
		}
		if (status instanceof RevokedStatus) {
			Date revoked = ((RevokedStatus) status).getRevocationTime();
			// A revocation after the verifying date still counts as good at that date.
			if (revoked.after(verifyingDate)) {
				return true;
			}
			throw new CertVerificationException(certificate.getSubjectX500Principal().getName() + ": revoked on " + revoked,
					CertVerificationException.REVOKED);
		}
		// Any status other than good or revoked, such as unknown, fails the check here instead of
		// falling back to a CRL.
		throw new CertVerificationException(certificate.getSubjectX500Principal().getName() + ": OCSP status unknown",
				CertVerificationException.REVOCATION_UNKNOWN);
	}

	// signed by the issuer itself or by a responder certificate that the issuer issued for OCSP signing
	private static boolean ocspSignedFor(BasicOCSPResp response, X509Certificate issuer) throws Exception {
		JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
		if (response.isSignatureValid(verifiers.build(issuer.getPublicKey()))) {
			return true;
		}
		// A delegated responder must carry id-kp-OCSPSigning, be signed with the issuer's key and
		// have signed the response itself.
		for (X509CertificateHolder responder : response.getCerts()) {
			Extension usage = responder.getExtension(Extension.extendedKeyUsage);
			if (usage != null
					&& ExtendedKeyUsage.getInstance(usage.getParsedValue()).hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
					&& responder.isSignatureValid(verifiers.build(issuer.getPublicKey()))
					&& response.isSignatureValid(verifiers.build(responder))) {
				return true;
			}
		}
		return false;
	}

	private boolean fetchOcsp(X509Certificate certificate, X509Certificate issuer, String ocspKey) throws CertVerificationException {
		for (String address : ocspAddresses(certificate)) {
			try {
				DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
				// The request holds one entry: SHA-1 hashes of the issuer's name and key, plus the
				// certificate's serial number.
				CertificateID id = new CertificateID(digests.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer),
						certificate.getSerialNumber());
				byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
				HttpURLConnection connection = DataReader.openHttpConnection(new URI(address));
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/ocsp-request");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(request);
				}
				// Any HTTP status other than 200 moves on to the next responder address.
				if (connection.getResponseCode() != 200) {
					continue;
				}
				byte[] answer = connection.getInputStream().readAllBytes();
				OCSPRevocationInfo info = new OCSPRevocationInfo(answer);
				info.setOcspAddress(address);
				// Only answers that applyOcsp accepts, good or revoked after the verifying date,
				// reach the cache; earlier revocations throw before anything is stored.
				if (applyOcsp(info, certificate, issuer)) {
					if (ocspKey != null) {
						ocspCache.store(ocspKey, info);
					}
					return true;
				}
			} catch (CertVerificationException e) {
				// A revoked or unknown status must reach the caller, so it is rethrown here before
				// the generic handler below can log it as a network error.
				throw e;
			} catch (Exception e) {
				CryptoLogger.log(address + ": " + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * getExtensionValue gives the extension value wrapped in a DER OCTET STRING; the inner octets
	 * are parsed into the ASN.1 structure. Returns null when the certificate lacks the extension.
	 */
	private static ASN1Primitive extension(X509Certificate certificate, ASN1ObjectIdentifier id) throws IOException {
		byte[] value = certificate.getExtensionValue(id.getId());
		if (value == null) {
			return null;
		}
		return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets());
	}

	/**
	 * Only URI names whose scheme is http or https, in any letter case, are accepted; other
	 * schemes such as LDAP are skipped.
	 */
	private static boolean isHttp(GeneralName name) {
		if (name.getTagNo() != GeneralName.uniformResourceIdentifier) {
			return false;
		}
		String uri = name.getName().toString().toLowerCase();
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** The http addresses of the certificate's CRL distribution points. */
	public static List<String> crlAddresses(X509Certificate certificate) {
		List<String> result = new ArrayList<String>();
		try {
			ASN1Primitive value = extension(certificate, Extension.cRLDistributionPoints);
			if (value == null) {
				return result;
			}
			for (DistributionPoint point : CRLDistPoint.getInstance(value).getDistributionPoints()) {
				DistributionPointName name = point.getDistributionPoint();
				// Only full names are read; distribution points given relative to the CRL issuer,
				// or with no name at all, are skipped.
				if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
					continue;
				}
				for (GeneralName general : GeneralNames.getInstance(name.getName()).getNames()) {
					if (isHttp(general)) {
						result.add(general.getName().toString());
					}
				}
			}
		} catch (Exception e) {
			// A malformed extension is logged, and the addresses gathered before it are still
			// returned.
			CryptoLogger.log(e.getMessage());
		}
		return result;
	}

	/** The http addresses of the certificate's OCSP responders. */
	public static List<String> ocspAddresses(X509Certificate certificate) {
		List<String> result = new ArrayList<String>();
		try {
			ASN1Primitive value = extension(certificate, Extension.authorityInfoAccess);
			if (value == null) {
				return result;
			}
			for (AccessDescription description : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
				// Only entries with the OCSP access method count; other access descriptions, such
				// as CA issuer links, are skipped.
				if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod()) && isHttp(description.getAccessLocation())) {
					result.add(description.getAccessLocation().getName().toString());
				}
			}
		} catch (Exception e) {
			CryptoLogger.log(e.getMessage());
		}
		return result;
	}
}
