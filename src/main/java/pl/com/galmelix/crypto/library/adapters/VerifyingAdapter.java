/*
 * Verifies electronic signatures in several formats and reports each outcome in a
 * VerifyingResultWrapper. The constructor builds XAdES, PKCS#7, PAdES and RSA verifiers, plus a
 * XadesSigner used as the XAdES update service, all sharing one CertificateInfoWrapperFactory and
 * the caller's PasswordContainer. verifyData detects the format from the URI and gives the
 * matching verifier a fresh wrapper and the properties. It then walks the signatures, optionally
 * narrowed by the URI fragment, stops at the first refusal, and can write a signature back in a
 * higher requested form through the saveSignature overloads. The other verify methods check one
 * already parsed signature with a single verifier. Every verify call replaces the wrapper, and a
 * refusal sets failMessage and failCode, so the getters describe only the latest call.
 */
package pl.com.galmelix.crypto.library.adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.NULL;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.xml.sax.SAXException;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.ScanRecord;
import pl.com.galmelix.crypto.common.utils.SignatureHelper;
import pl.com.galmelix.crypto.common.utils.SignatureUtils;
import pl.com.galmelix.crypto.common.utils.SignatureWriter;
import pl.com.galmelix.crypto.common.utils.pades.SignatureService;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SignatureDetector;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.interfaces.ILogger;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.ResultLogger;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.io.HeaderSniffer;
import pl.com.galmelix.io.MimeParseException;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.trust.TrustListManager;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.CodedException;
import pl.com.galmelix.x509.signing.PadesSignatureVerifier;
import pl.com.galmelix.x509.signing.Pkcs7SignatureVerifier;
import pl.com.galmelix.x509.signing.RsaSignatureVerifier;
import pl.com.galmelix.xml.FileReference;
import pl.com.galmelix.xml.ParseContext;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.container.AttachedData;
import pl.com.galmelix.xml.dom.SecondaryItem;
import pl.com.galmelix.xml.dom.SignatureElement;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.SignatureWrapper;
import pl.com.galmelix.xml.signing.XadesSignatureVerifier;
import pl.com.galmelix.xml.signing.XadesSigner;

public class VerifyingAdapter extends BaseAdapter {

	/** The verifying result wrapper. */
	private VerifyingResultWrapper verifyingResultWrapper;

	/** The fail message. */
	private String failMessage;

	/** The fail code. */
	private int failCode;

	/** The detailed xades signature verifier. */
	private XadesSignatureVerifier xadesSignatureVerifier = null;

	/** The pkcs7 signature verifier. */
	private Pkcs7SignatureVerifier pkcs7Verifier = null;

	/** The pades signature verifier. */
	private PadesSignatureVerifier padesVerifier = null;

	/** The rsa signature verifier. */
	private RsaSignatureVerifier rsaVerifier = null;

	/** The certificate info wrapper factory. */
	private CertificateInfoWrapperFactory certificateInfoWrapperFactory2 = null;
	/**
	 * Gets the tsl manager.
	 * 
	 * @return the tsl manager
	 */
	public TrustListManager getTslFacade() {
		return tslFacade;
	}

	/**
	 * Sets the tsl manager.
	 * 
	 * @param tsol
	 *            the new tsl manager
	 */
	public void setTslFacade(final TrustListManager tsol) {
		this.tslFacade = tsol;
	}

	/** The tsl facade. */
	private TrustListManager tslFacade;

	/** The xades update service. */
	private XadesSigner xadesUpdateService = null;

	/** Decoded message texts. */
	private static final String[] TEXTS;

	static {
		// Fixed room for 25 texts; count advances once per decoded segment, so the packed blocks
		// together must not hold more segments than this or the store throws
		// ArrayIndexOutOfBoundsException during class initialisation.
		final String[] texts = new String[25];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Only the first segment of a block has a fixed length; each later segment's length is
		// read from the single character that follows the previous segment.
		int segmentLength = 17;
		// Starts at -1 because the loop pre-increments position. The first segment therefore
		// starts at 0, and after a segment the same increment steps over its length character:
		// with length 17, position goes 0, then 17 (length read there), then 18 where the next
		// segment begins.
		int position = -1;
		int key = 22;
		boolean lastPart = false;
		while (true) {
			position++;
			// An empty block ends decoding at once, before any substring is taken.
			if (packed.isEmpty()) {
				break;
			}
			final char[] chars = packed.substring(position,
					position + segmentLength).toCharArray();
			int index = 0;
			do {
				final int mask;
				// The mask depends only on the character's index within the segment and repeats
				// every 7 characters; indexes 2 and 6 use the same mask.
				switch (index % 7) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 38;
					break;
				case 4:
					mask = 79;
					break;
				case 5:
					mask = 45;
					break;
				default:
					mask = 106;
					break;
				}
				// Each character is XORed with the block key combined with the positional mask.
				// Because XOR with the same value twice restores the input, the packed form is
				// produced by this very transformation.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			// Interning lets equal decoded texts share one String instance.
			texts[count++] = new String(chars).intern();
			position += segmentLength;
			// While characters remain in the block, the character at the current position gives
			// the next segment length and the loop continues within the same block.
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			// The second exhausted block ends decoding; after the first block, the state below is
			// reset to start the second block from its beginning.
			if (lastPart)
				break;
			// second packed block uses another key
			packed = "";
			packedLength = "".length();
			segmentLength = 4;
			// Reset to -1 for the same pre-increment reason as the initial value.
			position = -1;
			key = 42;
			lastPart = true;
		}
		// Assigned once, after the whole loop, so the array is complete before any instance method
		// can read it.
		TEXTS = texts;
	}

	/**
	 * Constructor.
	 * 
	 * @param passwordContainer
	 *            password container
	 */
	public VerifyingAdapter(final PasswordContainer passwordContainer) {
		// These are the same values verifyData resets to at the start of each call; -1 means no
		// verifier has reported a code yet.
		this.failMessage = "";
		this.failCode = -1;
		// One factory instance is handed to the update signer and to all four verifiers built
		// below, so they share it for as long as none is reconfigured elsewhere.
		certificateInfoWrapperFactory2 = new CertificateInfoWrapperFactory();
		this.passwordContainer = passwordContainer;
		// The update signer is created and configured before the XAdES verifier so that
		// setUpdateService receives a ready instance rather than null.
		xadesUpdateService = new XadesSigner();
		xadesUpdateService
				.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory2);
		xadesUpdateService.setPasswordContainer(this.passwordContainer);
		xadesSignatureVerifier = new XadesSignatureVerifier();
		xadesSignatureVerifier
				.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory2);
		xadesSignatureVerifier.setPasswordContainer(this.passwordContainer);
		xadesSignatureVerifier.setUpdateService(xadesUpdateService);
		pkcs7Verifier = new Pkcs7SignatureVerifier();
		pkcs7Verifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory2);
		pkcs7Verifier.setPasswordContainer(this.passwordContainer);
		padesVerifier = new PadesSignatureVerifier();
		padesVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory2);
		padesVerifier.setPasswordContainer(this.passwordContainer);
		rsaVerifier = new RsaSignatureVerifier();
		rsaVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory2);
		rsaVerifier.setPasswordContainer(this.passwordContainer);
	}

	/**
	 * Constructor.
	 * 
	 * @param passwordContainer
	 *            the password container
	 * @param logger
	 *            the logger
	 */
	public VerifyingAdapter(final PasswordContainer passwordContainer,
			final ILogger logger) {
		this(passwordContainer);
		// A null logger leaves CryptoLogger's primary logger as it was. A non-null one replaces it
		// through a static setter, so the change applies to every user of CryptoLogger, not just
		// this adapter.
		if (logger != null) {
			CryptoLogger.setPrimaryLogger(logger);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addActionListener(final IAdapterActionListener listener) {
		// The listener is passed to the XAdES, PKCS#7 and PAdES verifiers, to the current update
		// signer and to this adapter through the inherited setter.
		xadesSignatureVerifier.addActionListener(listener);
		pkcs7Verifier.addActionListener(listener);
		padesVerifier.addActionListener(listener);
		xadesUpdateService.setActionListener(listener);
		this.setActionListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPublicProvider(final IPublicProvider publicProvider) {
		// The same provider instance is given to the XAdES, PKCS#7 and PAdES verifiers.
		xadesSignatureVerifier.setPublicProvider(publicProvider);
		pkcs7Verifier.setPublicProvider(publicProvider);
		padesVerifier.setPublicProvider(publicProvider);
	}

	/**
	 * Verifies data or signature
	 * 
	 * @param dataFileUri
	 *            the data file uri
	 * @param verifyingProperties
	 *            the verifying properties
	 * @return the result wrapper
	 */
	public VerifyingResultWrapper verifyData(final URI dataFileUri,
			final VerifyingProperties verifyingProperties) {
		// A fresh ResultLogger becomes CryptoLogger's secondary logger, so messages logged during
		// this call are captured and copied into the wrapper's text report on every exit path.
		final ResultLogger resultLogger = new ResultLogger();
		CryptoLogger.setSecondaryLogger(resultLogger);
		// Replaces the wrapper from any earlier call; getVerifyingResultWrapper returns this one
		// afterwards.
		this.verifyingResultWrapper = new VerifyingResultWrapper();
		verifyingResultWrapper.setDataToVerify(dataFileUri);
		// verifyingProperties must not be null: it is dereferenced here, before the try block, so
		// a null reaches the caller as an exception instead of a result code.
		verifyingResultWrapper.setTime(verifyingProperties.getVerifyingDate());
		verifyingResultWrapper.setSignedData(dataFileUri);
		// Temporary files are cleared before verification and again in the finally block.
		CommonUtils.cleanTemp();
		// Logs the three SdkSettings flags isUseTSL, isOmitTSLforPoland and isUseOCSPoverCRL, each
		// rendered as one of two texts. The captured report therefore states which settings were
		// active; the RSA, ELS and CAdES methods below build the same line.
		CryptoLogger.log(TEXTS[21]
				+ (SdkSettings.isUseTSL() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[11]
				+ (SdkSettings.isOmitTSLforPoland() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[16]
				+ (SdkSettings.isUseOCSPoverCRL() ? TEXTS[10] : TEXTS[3]));
		// Declared outside the try so the finally block can close it; only the PAdES branch
		// assigns it.
		SignatureService signatureService = null;
		try {
			// Cleared so that a message or code left by a previous call does not appear in this
			// call's state.
			failMessage = "";
			failCode = -1;
			// The matching notifyEndAction(5) is reached only when a branch finishes without a
			// refusal or exception; early returns and caught exceptions skip it.
			this.notifyBeginAction(5);
			boolean success = false;
			// Counts signatures that passed; most branches treat a final count of zero as an
			// error.
			int verifiedCount = 0;
			// signature detection
			final SignatureType signatureType = SignatureDetector.detect(dataFileUri);
			verifyingProperties.setSignatureType(signatureType);
			if (signatureType.isASICSCAdES()) {
				pkcs7Verifier.setResultWrapper(verifyingResultWrapper);
				pkcs7Verifier.setVerifyingProperties(verifyingProperties);
				// In this branch the outer fragment is itself parsed as a URI: its path names the
				// entry in the container, and its own fragment is a 1-based signer number, so an
				// inner fragment of 2 gives signatureIndex 1. With no outer fragment, new
				// URI(null) throws; with no inner number, parseInt throws. Both are reported with
				// code 2999.
				final URI signatureUri = new URI(
						dataFileUri.getFragment());
				final String dataPath = signatureUri.getPath();
				final int signatureIndex = Integer.parseInt(signatureUri
						.getFragment()) - 1;
				// The signer list and the attached content are read from the same container entry.
				final List signatures = SignatureWriter.readSignerInfos(dataFileUri,
						dataPath);
				final AttachedData attachedData = SignatureWriter.readAttachedData(
						dataFileUri, dataPath);
				// An empty signer list ends in the generic handler with code 2999.
				if (signatures.size() == 0)
					throw new Exception(
							MessageManager
									.getMessage(TEXTS[12]));
				for (int i = 0; i < signatures.size(); i++) {
					final SignerInfo signature = (SignerInfo) signatures
							.get(i);
					// Reaching this loop implies a non-empty outer fragment, because it was parsed
					// above. Every signer except the one at signatureIndex is therefore skipped.
					if (dataFileUri.getFragment() != null
							&& dataFileUri.getFragment().length() > 0
							&& signatureIndex != i)
						continue;
					// A non-empty result from findMatchingIndexes labels the signer CAdES_T; the
					// PKCS#7 branch below calls this case timestamped. Otherwise the label follows
					// the detected type.
					final String[] algorithmIndexes = SignatureUtils
							.findMatchingIndexes(signature);
					if (algorithmIndexes.length > 0)
						verifyingResultWrapper
								.setSignatureType(SignatureType.CAdES_T);
					else if (signatureType == SignatureType.TIMESTAMP_P7)
						verifyingResultWrapper
								.setSignatureType(SignatureType.TIMESTAMP_P7);
					else
						verifyingResultWrapper
								.setSignatureType(SignatureType.PKCS7);
					// Unlike the plain PKCS#7 branch, the attached data read from the container is
					// passed instead of null.
					success = pkcs7Verifier.verify(signature, attachedData);
					// The first refusal stops the loop. Its message and code go to the adapter
					// fields and to the wrapper, result 2 is set and the report is captured before
					// returning. The finally block still runs, closing resources and setting the
					// report again.
					if (!success) {
						failMessage = pkcs7Verifier.getFailMessage();
						failCode = pkcs7Verifier.getFailCode();
						verifyingResultWrapper.setFailureMessage(failMessage,
								failCode);
						verifyingResultWrapper.setResult(2);
						verifyingResultWrapper.setTextReport(resultLogger
								.toString());
						return verifyingResultWrapper;
					}
					verifiedCount++;
				}
				// Zero verified signers means the selected number matched nothing; for example,
				// inner fragment 5 with two signers skips both and throws here.
				if (verifiedCount == 0)
					throw new Exception(MessageManager.getMessage(TEXTS[0]));
			} else if (signatureType.isASICSXAdES()) {
				// Every XAdES signature read from the container is verified; this branch does not
				// consult the URI fragment.
				final Part[] signatures = SignatureWriter.readSignatures(
						dataFileUri, false);
				xadesSignatureVerifier.setVerifyingProperties(verifyingProperties);
				xadesSignatureVerifier
						.setResultWrapper(verifyingResultWrapper);
				verifyingResultWrapper.setSignatureType(signatureType);
				for (int i = 0; i < signatures.length; i++) {
					final Part signature = signatures[i];
					// The verifier is reused across calls, so its signature context is pointed at
					// this container URI before each signature is checked.
					xadesSignatureVerifier.signatureContext
							.setSignatureFileURI(dataFileUri);
					success = xadesSignatureVerifier.verify(signature);
					if (!success) {
						failMessage = xadesSignatureVerifier
								.getFailMessage();
						failCode = xadesSignatureVerifier
								.getFailCode();
						verifyingResultWrapper.setResult(2);
						verifyingResultWrapper.setTextReport(resultLogger
								.toString());
						verifyingResultWrapper.setFailureMessage(failMessage,
								failCode);
						return verifyingResultWrapper;
					}
					verifiedCount++;
				}
			} else if (signatureType.isXAdES()) {
				final Part[] signatures = SignatureHelper
						.getAllSignatures(dataFileUri, false);
				xadesSignatureVerifier.setVerifyingProperties(verifyingProperties);
				xadesSignatureVerifier
						.setResultWrapper(verifyingResultWrapper);
				verifyingResultWrapper.setSignatureType(signatureType);
				for (int i = 0; i < signatures.length; i++) {
					final Part signature = signatures[i];
					// For file URIs the verifier's context receives the parent location of the
					// signature file; for other schemes the context keeps whatever location an
					// earlier call left in it.
					if (CommonUtils.isURIFile(dataFileUri)) {
						final URI dataParent = CommonUtils.getURIParent(
								dataFileUri, true, true);
						xadesSignatureVerifier.signatureContext
								.setSignatureFileLocation(dataParent);
					}
					// A fragment selects the signature whose Id equals it; all others are skipped
					// before verification.
					if (dataFileUri.getFragment() != null
							&& dataFileUri.getFragment().length() > 0
							&& !signature.getId().equals(dataFileUri.getFragment()))
						continue;
					success = xadesSignatureVerifier.verify(signature);
					if (!success) {
						failMessage = xadesSignatureVerifier
								.getFailMessage();
						failCode = xadesSignatureVerifier
								.getFailCode();
						verifyingResultWrapper.setResult(2);
						verifyingResultWrapper.setTextReport(resultLogger
								.toString());
						verifyingResultWrapper.setFailureMessage(
								failMessage, failCode);
						return verifyingResultWrapper;
					}
					verifiedCount++;
					// A verified signature is written back to the data URI only when the requested
					// form is higher than its own: BES may go to T, C or A; T to C or A; C to A.
					// For example, requesting XAdES_C for a XAdES_T signature saves it, while
					// requesting XAdES_T for XAdES_C does not.
					final SignatureType xadesType = verifyingProperties
							.getNewSignatureType();
					if (xadesType != null
							&& ((xadesType.equals(SignatureType.XAdES_T) && signature
									.getSignatureType().equals(SignatureType.XAdES_BES))
									|| (xadesType.equals(SignatureType.XAdES_C) && signature
											.getSignatureType().equals(SignatureType.XAdES_BES))
									|| (xadesType.equals(SignatureType.XAdES_A) && signature
											.getSignatureType().equals(SignatureType.XAdES_BES))
									|| (xadesType.equals(SignatureType.XAdES_C) && signature
											.getSignatureType().equals(SignatureType.XAdES_T))
									|| (xadesType.equals(SignatureType.XAdES_A) && signature
											.getSignatureType().equals(SignatureType.XAdES_T))
									|| (xadesType.equals(SignatureType.XAdES_A) && signature
											.getSignatureType().equals(SignatureType.XAdES_C))))
						saveSignature(signature, dataFileUri);
					// a fragment selects one signature, the only one processed
					if (dataFileUri.getFragment() != null
							&& dataFileUri.getFragment().length() > 0)
						break;
				}
				// Zero verified signatures, for example a fragment that matches no Id, is reported
				// as an error with code 2999.
				if (verifiedCount == 0)
					throw new Exception(MessageManager.getMessage(TEXTS[0]));
			} else if (signatureType.isPKCS7()
					|| signatureType == SignatureType.TIMESTAMP_P7) {
				pkcs7Verifier.setResultWrapper(verifyingResultWrapper);
				pkcs7Verifier.setVerifyingProperties(verifyingProperties);
				final SignerInfo[] signers = SignatureHelper
						.getSignerInfos(dataFileUri);
				if (signers.length == 0)
					throw new Exception(MessageManager.getMessage(TEXTS[0]));
				// Here the fragment is a 0-based position, unlike the 1-based number in the ASiC
				// CAdES branch, so "#0" selects the first signer. A non-numeric fragment makes
				// parseInt throw and is reported with code 2999.
				int signatureIndex = -1;
				if (dataFileUri.getFragment() != null
						&& dataFileUri.getFragment().length() > 0)
					signatureIndex = Integer.parseInt(dataFileUri.getFragment());
				for (int i = 0; i < signers.length; i++) {
					final SignerInfo signature = signers[i];
					if (dataFileUri.getFragment() != null
							&& dataFileUri.getFragment().length() > 0
							&& signatureIndex != i)
						continue;
					boolean timestamped = false;
					final String[] algorithmIndexes = SignatureUtils
							.findMatchingIndexes(signature);
					// The flag records whether findMatchingIndexes found anything and is used
					// after verification to decide on re-saving.
					if (algorithmIndexes.length > 0) {
						timestamped = true;
						verifyingResultWrapper
								.setSignatureType(SignatureType.PKCS7_T);
					} else if (signatureType == SignatureType.TIMESTAMP_P7)
						verifyingResultWrapper
								.setSignatureType(SignatureType.TIMESTAMP_P7);
					else
						verifyingResultWrapper
								.setSignatureType(SignatureType.PKCS7);
					// No attached data is passed, so the verifier works only with what the signer
					// info and properties provide.
					success = pkcs7Verifier.verify(signature, null);
					if (!success) {
						failMessage = pkcs7Verifier.getFailMessage();
						failCode = pkcs7Verifier.getFailCode();
						verifyingResultWrapper.setFailureMessage(failMessage,
								failCode);
						verifyingResultWrapper.setResult(2);
						verifyingResultWrapper.setTextReport(resultLogger
								.toString());
						return verifyingResultWrapper;
					}
					verifiedCount++;
					// When the requested new type has a timestamp and this signer had none, the
					// SignedData returned by the signer is re-encoded over the data URI through
					// the SignerInfo overload of saveSignature.
					if (verifyingProperties.getNewSignatureType() != null
							&& verifyingProperties.getNewSignatureType()
									.hasTimestamp()
							&& !timestamped)
						saveSignature(signature, dataFileUri);
				}
				if (verifiedCount == 0)
					throw new Exception(MessageManager.getMessage(TEXTS[0]));
			} else if (signatureType.isPADES()) {
				padesVerifier.setResultWrapper(verifyingResultWrapper);
				padesVerifier.setVerifyingProperties(verifyingProperties);
				// The map keeps signatures in insertion order under string keys, so the fragment
				// may be either a key or a 0-based position in that order.
				final LinkedHashMap signers = SignatureHelper
						.getSignerInfosPAdES(dataFileUri);
				if (signers.size() == 0)
					throw new Exception(MessageManager.getMessage(TEXTS[0]));
				// without a fragment the first signature is verified
				String index = "0";
				if (dataFileUri.getFragment() != null
						&& dataFileUri.getFragment().length() > 0)
					index = dataFileUri.getFragment();
				// Stays -1 when the index text is not numeric, which lets the range check below
				// pass.
				int signatureIndex = -1;
				try {
					signatureIndex = Integer.parseInt(index);
				} catch (final NumberFormatException e) {}
				// A numeric position at or past the end is rejected unless that text is itself a
				// key; with two signers, "#5" throws here. A non-numeric text that is not a key
				// leaves signatureIndex at -1, so the position lookup below fails and the generic
				// handler reports code 2999.
				if (!signers.containsKey(index) && signatureIndex != -1
						&& signatureIndex >= signers.size())
					throw new Exception(MessageManager.getMessage(TEXTS[4]));
				SignerInfo signature;
				String location;
				ScanRecord value;

				Certificate certificate = null;
				
				// The key lookup has priority, so a key such as "1" is found by name even if it is
				// not the second entry.
				if (signers.containsKey(index)) {
					value = (ScanRecord) signers.get(index);
					if (value.getLabel().contains(TEXTS[8])) {
						// no signer info present: build it from the certificate and the raw signature value
						certificate = (Certificate) ASN1Utils.decode(
								Certificate.getTemplate(), value.getContent());
						// The assembled signer uses version 1, identifies the signer by issuer and
						// serial number from the decoded certificate, and takes its digest and
						// signature algorithm identifiers from TEXTS[18] and TEXTS[19].
						final SignerInfo signerInfo = new SignerInfo();
						signerInfo.setVersion(new INTEGER(1L));
						final org.mozilla.jss.pkcs7.IssuerAndSerialNumber issuerAndSerial = new org.mozilla.jss.pkcs7.IssuerAndSerialNumber(
								certificate.getInfo().getIssuer(),
								certificate.getInfo().getSerialNumber());
						new SET().addElement(certificate);
						final org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlgorithm = new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(
								new OBJECT_IDENTIFIER(TEXTS[18]), new NULL());
						new SET().addElement(digestAlgorithm);
						final org.mozilla.jss.pkix.primitive.AlgorithmIdentifier signatureAlgorithm = new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(
								new OBJECT_IDENTIFIER(TEXTS[19]), new NULL());
						final OCTET_STRING signatureValue = (OCTET_STRING) ASN1Utils.decode(OCTET_STRING.getTemplate(),
								value.getDigest());
						signerInfo.setSignerIdentifier(issuerAndSerial);
						signerInfo.setDigestAlgorithm(digestAlgorithm);
						signerInfo.setDigestEncryptionAlgorithm(signatureAlgorithm);
						// Both attribute sets are left null, so the assembled signer carries no
						// signed or unsigned attributes.
						signerInfo.setAuthenticatedAttributes((SET) null);
						signerInfo.setUnauthenticatedAttributes((SET) null);
						signerInfo.setEncryptedDigest(signatureValue);
						// Storing the assembled signer in the record lets the common line below
						// take getSigners()[0] in both cases.
						value.setSigners(new SignerInfo[] { signerInfo });
					}
					// The record's issuer value serves as the location string that is compared
					// with PAdES_LTV below.
					signature = value.getSigners()[0];
					location = value.getIssuer();
				} else {
					// For a positional lookup, index is replaced by the record's name, so the
					// verifier receives a name rather than a position.
					value = (ScanRecord) signers.values().toArray()[signatureIndex];
					signature = value.getSigners()[0];
					location = value.getIssuer();
					index = value.getName();
				}
				final String[] algorithmIndexes = SignatureUtils
						.findMatchingIndexes(signature);
				final Set signedAttributes = value.getAttributes()
						.keySet();
				// PAdES_T is chosen when findMatchingIndexes finds anything or the record has any
				// attributes; otherwise PAdES is chosen. A location equal to PAdES_LTV's string,
				// ignoring case, then overrides either choice.
				if (algorithmIndexes.length > 0 || !signedAttributes.isEmpty())
					verifyingResultWrapper.setSignatureType(SignatureType.PAdES_T);
				else
					verifyingResultWrapper.setSignatureType(SignatureType.PAdES);
				if (location.equalsIgnoreCase(SignatureType.PAdES_LTV.toString()))
					verifyingResultWrapper.setSignatureType(SignatureType.PAdES_LTV);
				// Opened on the data URI and closed in the finally block; its document bytes are
				// written back when an upgrade is requested.
				signatureService = new SignatureService(dataFileUri);
				// The certificate is non-null only when the signer was assembled above, so only
				// that case uses the certificate-based check.
				if (certificate != null)
					success = padesVerifier.verifyWithCertificate(signature,
							certificate, index, signatureService);
				else
					success = padesVerifier.verify(signature, index, signatureService);
				if (!success) {
					failMessage = padesVerifier.getFailMessage();
					failCode = padesVerifier.getFailCode();
					verifyingResultWrapper.setFailureMessage(failMessage, failCode);
					verifyingResultWrapper.setResult(2);
					verifyingResultWrapper.setTextReport(resultLogger
							.toString());
					return verifyingResultWrapper;
				}
				// When the requested new type ranks above the detected one according to
				// isParentThan, the whole document held by the service overwrites the data URI.
				if (verifyingProperties.getNewSignatureType() != null
						&& verifyingProperties.getNewSignatureType()
								.isParentThan(signatureType))
					DataWriter.writeData(
							dataFileUri, signatureService
									.getDocumentBytes());
				verifiedCount++;
			} else if (signatureType.isSMIME()) {
				// The whole message is read into memory and split into signed content and
				// signature data.
				final byte[] verifiedData = DataReader.readData(dataFileUri);
				final HeaderSniffer headerSniffer = new HeaderSniffer(
						verifiedData);
				if (headerSniffer == null)
					throw new MimeParseException(TEXTS[17]);
				pkcs7Verifier.setResultWrapper(verifyingResultWrapper);
				// The signed content travels to the verifier inside the properties as the signed
				// data buffer, while signer infos are parsed from the separate signature part.
				verifyingProperties.setSignedDataBuffer(headerSniffer
						.getSignedContent());
				pkcs7Verifier.setVerifyingProperties(verifyingProperties);
				final SignerInfo[] signatures = SignatureHelper
						.getSignerInfos(headerSniffer.getSignatureData());
				if (signatures.length == 0)
					throw new Exception(MessageManager.getMessage(TEXTS[0]));
				// Every signer is verified; this branch does not consult the URI fragment.
				for (int s = 0; s < signatures.length; s++) {
					final SignerInfo signature = signatures[s];
					boolean timestamped = false;
					final String[] algorithmIndexes = SignatureUtils
							.findMatchingIndexes(signature);
					if (algorithmIndexes.length > 0) {
						timestamped = true;
						verifyingResultWrapper
								.setSignatureType(SignatureType.SMIME_T);
					} else
						verifyingResultWrapper
								.setSignatureType(SignatureType.SMIME);
					success = pkcs7Verifier.verify(signature, null);
					if (!success) {
						failMessage = pkcs7Verifier.getFailMessage();
						failCode = pkcs7Verifier.getFailCode();
						verifyingResultWrapper.setFailureMessage(failMessage,
								failCode);
						verifyingResultWrapper.setResult(2);
						verifyingResultWrapper.setTextReport(resultLogger
								.toString());
						return verifyingResultWrapper;
					}
					verifiedCount++;
					// Only an explicit SMIME_T request re-saves a signer, and only one that
					// findMatchingIndexes left unflagged.
					if (verifyingProperties.getNewSignatureType() != null
							&& verifyingProperties.getNewSignatureType()
									.equals(SignatureType.SMIME_T)
							&& !timestamped)
						saveSignature(signatures[s], dataFileUri);
				}
				if (verifiedCount == 0)
					throw new Exception(MessageManager.getMessage(TEXTS[0]));
			} else if (signatureType.isUndetermined()) {
				// The message goes to standard output with the current thread and time, and the
				// call then fails with code 2999 through the generic handler.
				System.out.println(TEXTS[2] + Thread.currentThread() + " " + new Date() + " " + MessageManager.getMessage(TEXTS[15]));
				throw new Exception(MessageManager.getMessage(TEXTS[0]));
			}
			// Reached only after the chosen branch verified everything without a refusal.
			notifyEndAction(5);
			verifyingResultWrapper.setResult(0);
		} catch (final PasswordException e) {
			// Each handler stores the exception's message and code, the stack trace as text, and
			// result 1. For PasswordException no trace is printed and nothing is logged.
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final PrintStream printStream = new PrintStream(outputStream);
			e.printStackTrace(printStream);
			try {
				// The stack trace bytes are decoded with the charset named by TEXTS[6]; if that
				// name is unsupported, the platform default charset is used.
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray(),
						TEXTS[6]));
			} catch (final UnsupportedEncodingException e2) {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray()));
			}
			verifyingResultWrapper.setResult(1);
		} catch (final CodedException e) {
			// CodedException, CertVerificationException and CryptoException are handled alike,
			// each with its own code; the later handlers decode traces with TEXTS[13].
			e.printStackTrace();
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final PrintStream printStream = new PrintStream(outputStream);
			e.printStackTrace(printStream);
			try {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray(),
						TEXTS[13]));
			} catch (final UnsupportedEncodingException e2) {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray()));
			}
			verifyingResultWrapper.setResult(1);
			CryptoLogger.log(e.getMessage());
		} catch (final CertVerificationException e) {
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final PrintStream printStream = new PrintStream(outputStream);
			e.printStackTrace(printStream);
			try {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray(),
						TEXTS[13]));
			} catch (final UnsupportedEncodingException e2) {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray()));
			}
			verifyingResultWrapper.setResult(1);
			CryptoLogger.log(e.getMessage());
		} catch (final CryptoException e) {
			e.printStackTrace();
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final PrintStream printStream = new PrintStream(outputStream);
			e.printStackTrace(printStream);
			try {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray(),
						TEXTS[13]));
			} catch (final UnsupportedEncodingException e2) {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray()));
			}
			verifyingResultWrapper.setResult(1);
			CryptoLogger.log(e.getMessage());
		} catch (final Exception e) {
			e.printStackTrace();
			// Any other exception, including those thrown for empty or unmatched signature lists,
			// gets the fixed code 2999.
			verifyingResultWrapper.setFailureMessage(e.getMessage(), 2999);
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final PrintStream printStream = new PrintStream(outputStream);
			e.printStackTrace(printStream);
			try {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray(),
						TEXTS[13]));
			} catch (final UnsupportedEncodingException e2) {
				verifyingResultWrapper.setStackTrace(new String(outputStream.toByteArray()));
			}
			verifyingResultWrapper.setResult(1);
			CryptoLogger.log(e.getMessage());
		} finally {
			// Runs on every path, including early returns, so the service is closed and the report
			// reflects the complete log.
			if (signatureService != null)
				signatureService.close();
			verifyingResultWrapper.setTextReport(resultLogger.toString());
			// Temporary files are cleared again once verification has ended.
			CommonUtils.cleanTemp();
		}
		return verifyingResultWrapper;
	}

	/**
	 * Save signature.
	 * 
	 * @param signature
	 *            the signature
	 * @return the byte[]
	 * @throws Exception
	 *             the exception
	 */
	public byte[] saveSignature(final SignerInfo signature)
			throws Exception {
		// Wraps the signer's SignedData in a ContentInfo, encodes it to bytes and returns them
		// without writing anywhere. The action 2 events fire only after encoding succeeds.
		byte[] signatureBytes = null;
		SignedData signedData = null;
		ContentInfo contentInfo = null;
		signedData = signature.getSignedData();
		contentInfo = new ContentInfo(signedData);
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		contentInfo.encode(outputStream);
		signatureBytes = outputStream.toByteArray();
		notifyBeginAction(2);
		notifyEndAction(2);
		return signatureBytes;
	}

	/**
	 * Save signature.
	 * 
	 * @param signature
	 *            the signature
	 * @param dataFileUri
	 *            the data file uri
	 * @throws Exception
	 *             the exception
	 */
	public void saveSignature(final SignerInfo signature,
			final URI dataFileUri) throws Exception {
		SignedData signedData = null;
		ContentInfo contentInfo = null;
		signedData = signature.getSignedData();
		contentInfo = new ContentInfo(signedData);
		// isBigFile decides the path: small data is encoded in memory and written in one call,
		// while large data is staged in a temporary file so the encoding need not be held as a
		// byte array.
		if (!CommonUtils.isBigFile(dataFileUri)) {
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			contentInfo.encode(outputStream);
			notifyBeginAction(2);
			DataWriter.writeData(dataFileUri, outputStream
					.toByteArray());
			notifyEndAction(2);
		} else {
			final File tempFile = CommonUtils.getTemporaryFile();
			// The stream is closed before DataWriter reads the file, so all encoded bytes have
			// been flushed by then.
			final FileOutputStream outputStream = new FileOutputStream(tempFile);
			contentInfo.encode(outputStream);
			outputStream.close();
			notifyBeginAction(2);
			DataWriter.writeData(dataFileUri, tempFile);
			notifyEndAction(2);
		}
	}

	/**
	 * Save signature.
	 * 
	 * @param signature
	 *            the signature
	 * @return the byte[]
	 * @throws Exception
	 *             the exception
	 */
	public byte[] saveSignature(final Part signature)
			throws Exception {
		byte[] xmlSig = null;
		// The whole owner document of the signature node is serialized, not only the node.
		xmlSig = XmlTransformer.serialize(signature
				.getNode().getOwnerDocument());
		// For a temporary signature the serialized bytes are passed through ParseContext.write.
		// The temporary file is deleted only after the document is already held in memory.
		if (signature.isTemporary()) {
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ParseContext.write(new ByteArrayInputStream(xmlSig),
					outputStream, true);
			xmlSig = outputStream.toByteArray();
			final FileReference reference = new FileReference(
					signature.getTemporaryLocation());
			reference.getFile().delete();
		}
		notifyBeginAction(2);
		notifyEndAction(2);
		return xmlSig;
	}

	/**
	 * Save signature.
	 * 
	 * @param signature
	 *            the signature
	 * @param signatureFileUri
	 *            the signature file uri
	 * @throws Exception
	 *             the exception
	 */
	public void saveSignature(final Part signature,
			final URI signatureFileUri) throws Exception {
		// In this overload the begin event fires before serialization, so it precedes any write.
		notifyBeginAction(2);
		final byte[] xmlSig = XmlTransformer.serialize(signature.getNode()
				.getOwnerDocument());
		// A non-temporary signature is written to signatureFileUri exactly as given, fragment
		// included.
		if (signature.isTemporary()) {
			// A URI with no scheme, or with scheme TEXTS[23], is written directly to a local file.
			// The URI is rebuilt from scheme, host and path with a null fragment because File(URI)
			// does not accept a fragment.
			if (signatureFileUri.getScheme() == null
					|| signatureFileUri.getScheme().equals(TEXTS[23])) {
				final URI newSignatureFileLocation = new URI(
						signatureFileUri.getScheme(), signatureFileUri
								.getHost(), signatureFileUri.getPath(),
						null);
				ParseContext.writeToFile(new ByteArrayInputStream(xmlSig),
						new File(newSignatureFileLocation), true);
				final FileReference reference = new FileReference(
						signature.getTemporaryLocation());
				// The temporary source is deleted after the new file has been written.
				reference.getFile().delete();
			} else {
				// Other schemes are staged in a temporary file and streamed through DataWriter;
				// the finally block deletes the staging file even if the transfer fails.
				final File tempFile = FileReference.createTempFile(TEXTS[20]);
				ParseContext.writeToFile(new ByteArrayInputStream(xmlSig),
						tempFile, true);
				try (FileInputStream inputStream = new FileInputStream(tempFile)) {
					final URI newSignatureFileLocation = new URI(
							signatureFileUri.getScheme(), signatureFileUri
									.getHost(), signatureFileUri.getPath(), null);
					DataWriter.writeStream(newSignatureFileLocation, inputStream);
				} finally {
					tempFile.delete();
				}
			}
		} else
			DataWriter.writeData(signatureFileUri, xmlSig);
		notifyEndAction(2);
	}

	/**
	 * Verify signature.
	 * 
	 * @param signature
	 *            the signature
	 * @param verifyingProperties
	 *            the verifying properties
	 * @return the result wrapper
	 * @throws CertVerificationException
	 *             the cert verification exception
	 * @throws CertificateException
	 *             the certificate exception
	 * @throws CRLException
	 *             the CRL exception
	 * @throws NoSuchAlgorithmException
	 *             the no such algorithm exception
	 * @throws ProviderException
	 *             the provider exception
	 * @throws InvalidBERException
	 *             the invalid BER exception
	 * @throws NoSuchFieldException
	 *             the no such field exception
	 * @throws CodedException
	 *             the coded exception
	 * @throws ParserConfigurationException
	 *             the parser configuration exception
	 * @throws SAXException
	 *             the SAX exception
	 * @throws URISyntaxException
	 *             the URI syntax exception
	 * @throws TransportException
	 *             the transport exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws PasswordException
	 *             the password exception
	 * @throws XmlException
	 *             the exception related with XML
	 * @throws Exception
	 *             the exception
	 */
	public VerifyingResultWrapper verifySignature(
			final Part signature,
			final VerifyingProperties verifyingProperties)
			throws CertVerificationException,
			CertificateException, CRLException, NoSuchAlgorithmException,
			ProviderException, InvalidBERException, NoSuchFieldException,
			CodedException, ParserConfigurationException, SAXException,
			URISyntaxException, TransportException, IOException,
			PasswordException, XmlException, Exception {
		// Only the XAdES verifier is pointed at the new wrapper. Unlike verifyData, no
		// ResultLogger is installed and no text report is set.
		this.verifyingResultWrapper = new VerifyingResultWrapper();
		xadesSignatureVerifier.setResultWrapper(verifyingResultWrapper);
		CryptoLogger.log(TEXTS[21]
				+ (SdkSettings.isUseTSL() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[11]
				+ (SdkSettings.isOmitTSLforPoland() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[16]
				+ (SdkSettings.isUseOCSPoverCRL() ? TEXTS[10] : TEXTS[3]));
		try {
			// Each SignatureWrapper with signed properties contributes the first of its claimed
			// roles, so a later wrapper overwrites the role set by an earlier one.
			if (signature.getObjects() != null) {
				for (int i = 0; i < signature.getObjects().size(); i++) {
					final Object object = signature.getObjects().get(i);
					if (!(object instanceof SignatureWrapper))
						continue;
					final SignatureElement signatureElement = ((SignatureWrapper) object)
							.getSignature();
					if (signatureElement == null)
						continue;
					if (signatureElement.getObject().getQualifyingProperties()
							.getSignedProperties() == null)
						continue;
					// An empty role list or a null anywhere in this chain throws. The catch below
					// then ends the scan silently, and objects after that point are not examined.
					final Object firstRole = ((SignatureWrapper) object)
							.getSignature().getObject()
							.getQualifyingProperties()
							.getSignedProperties()
							.getSignerRole().getClaimedRoles().get(0);
					final SecondaryItem claimedRole = SecondaryItem
							.fromNode(((SecondaryItem) firstRole)
									.getNode(), 1);
					if (claimedRole != null)
						verifyingResultWrapper
								.setXadesClaimedRole(claimedRole
										.getValue());
				}
			}
		} catch (final Exception e) {
			// the claimed role could not be read
		}
		// The properties are set after role extraction and just before verification.
		xadesSignatureVerifier.setVerifyingProperties(verifyingProperties);
		try {
			// On refusal the verifier's message and code are kept only in this adapter's fields,
			// readable through getFailMessage and getFailCode; the wrapper gets only result 2.
			if (!xadesSignatureVerifier.verify(signature)) {
				failMessage = xadesSignatureVerifier.getFailMessage();
				failCode = xadesSignatureVerifier.getFailCode();
				verifyingResultWrapper.setResult(2);
			} else verifyingResultWrapper.setResult(0);
		} catch (final CryptoException e) {
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
		} catch (final PasswordException e) {
			verifyingResultWrapper.setResult(1);
			// A PasswordException without a message falls back to TEXTS[24] with code 3003.
			if (e.getMessage() != null)
				verifyingResultWrapper.setFailureMessage(e.getMessage(),
						e.getCode());
			else
				verifyingResultWrapper.setFailureMessage(TEXTS[24], 3003);
		} catch (final Exception e) {
			// Any other exception is printed and reported with the fixed code 2999.
			e.printStackTrace();
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), 2999);
		}
		return verifyingResultWrapper;
	}

	/**
	 * Verify signature ELS.
	 * 
	 * @param signerInfos
	 *            the signer infos
	 * @param certificate
	 *            the certificate
	 * @param verifyingProperties
	 *            the verifying properties
	 * @return the result wrapper
	 * @throws PasswordException
	 *             the password exception
	 * @throws ProviderException
	 *             the provider exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws InvalidBERException
	 *             the invalid BER exception
	 * @throws NoSuchFieldException
	 *             the no such field exception
	 * @throws URISyntaxException
	 *             the URI syntax exception
	 * @throws TransportException
	 *             the transport exception
	 * @throws CodedException
	 *             the coded exception
	 * @throws CertVerificationException
	 *             the cert verification exception
	 * @throws CryptoException
	 *             the crypto exception
	 * @throws NoSuchAlgorithmException
	 *             the no such algorithm exception
	 * @throws ProviderFailure
	 *             the provider failure
	 */
	public VerifyingResultWrapper verifySignatureELS(
			final SignerInfo signerInfos, final Certificate certificate,
			final VerifyingProperties verifyingProperties)
			throws PasswordException, ProviderException, IOException,
			InvalidBERException, NoSuchFieldException, URISyntaxException,
			TransportException, CodedException,
			CertVerificationException, CryptoException,
			NoSuchAlgorithmException, ProviderFailure {
		// There is no try block, so every exception from the verifier reaches the caller. A
		// refusal sets result 2, with its message only in the adapter fields.
		verifyingResultWrapper = new VerifyingResultWrapper();
		pkcs7Verifier.setResultWrapper(verifyingResultWrapper);
		pkcs7Verifier.setVerifyingProperties(verifyingProperties);
		CryptoLogger.log(TEXTS[21]
				+ (SdkSettings.isUseTSL() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[11]
				+ (SdkSettings.isOmitTSLforPoland() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[16]
				+ (SdkSettings.isUseOCSPoverCRL() ? TEXTS[10] : TEXTS[3]));
		// The signer's certificate is supplied explicitly; no attached data is passed.
		final boolean success = pkcs7Verifier.verifyWithCertificate(signerInfos,
				certificate, null);
		if (!success) {
			failMessage = pkcs7Verifier.getFailMessage();
			failCode = pkcs7Verifier.getFailCode();
			verifyingResultWrapper.setResult(2);
		} else verifyingResultWrapper.setResult(0);
		return verifyingResultWrapper;
	}

	/**
	 * Verify signature.
	 * 
	 * @param signerInfos
	 *            the signer infos
	 * @param verifyingProperties
	 *            the verifying properties
	 * @param attachedData
	 *            the attached data
	 * @return the result wrapper
	 */
	public VerifyingResultWrapper verifySignature(
			final SignerInfo signerInfos,
			final VerifyingProperties verifyingProperties,
			final AttachedData attachedData) {
		// Follows the same pattern as the XAdES overload, but drives the PKCS#7 verifier with the
		// caller's attached data.
		verifyingResultWrapper = new VerifyingResultWrapper();
		pkcs7Verifier.setResultWrapper(verifyingResultWrapper);
		pkcs7Verifier.setVerifyingProperties(verifyingProperties);
		CryptoLogger.log(TEXTS[21]
				+ (SdkSettings.isUseTSL() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[11]
				+ (SdkSettings.isOmitTSLforPoland() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[16]
				+ (SdkSettings.isUseOCSPoverCRL() ? TEXTS[10] : TEXTS[3]));
		try {
			final boolean success = pkcs7Verifier.verify(
					signerInfos, attachedData);
			if (!success) {
				failMessage = pkcs7Verifier.getFailMessage();
				failCode = pkcs7Verifier.getFailCode();
				verifyingResultWrapper.setResult(2);
			} else verifyingResultWrapper.setResult(0);
		} catch (final CryptoException e) {
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
		} catch (final PasswordException e) {
			verifyingResultWrapper.setResult(1);
			// A PasswordException without a message falls back to TEXTS[9] with code 3003.
			if (e.getMessage() != null)
				verifyingResultWrapper.setFailureMessage(e.getMessage(),
						e.getCode());
			else
				verifyingResultWrapper.setFailureMessage(TEXTS[9], 3003);
		} catch (final Exception e) {
			e.printStackTrace();
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), 2999);
		}
		return verifyingResultWrapper;
	}

	/**
	 * Verify PAdES signature.
	 * 
	 * @param signerInfos
	 *            the signer infos
	 * @param issuer
	 *            the issuer
	 * @param verificationData
	 *            the verification data
	 * @param verifyingProperties
	 *            the verifying properties
	 * @return the result wrapper
	 */
	public VerifyingResultWrapper verifyPAdESSignature(
			final SignerInfo signerInfos,
			final VerifyingProperties verifyingProperties,
			final String issuer, final SignatureService verificationData) {
		// The caller owns verificationData; it is used but not closed here.
		verifyingResultWrapper = new VerifyingResultWrapper();
		padesVerifier.setResultWrapper(verifyingResultWrapper);
		padesVerifier.setVerifyingProperties(verifyingProperties);
		// This log line is assembled from a different set of texts than the other verify methods
		// use.
		CryptoLogger.log(TEXTS[22]
				+ (SdkSettings.isUseTSL() ? TEXTS[5] : TEXTS[7])
				+ TEXTS[14]
				+ (SdkSettings.isOmitTSLforPoland() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[1]
				+ (SdkSettings.isUseOCSPoverCRL() ? TEXTS[10] : TEXTS[3]));
		try {
			final boolean success = padesVerifier.verify(
					signerInfos, issuer, verificationData);
			if (!success) {
				failMessage = padesVerifier.getFailMessage();
				failCode = padesVerifier.getFailCode();
				verifyingResultWrapper.setResult(2);
			} else verifyingResultWrapper.setResult(0);
		} catch (final CryptoException e) {
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
		} catch (final Exception e) {
			// There is no separate PasswordException handler here, so a password failure is
			// reported with the fixed code 2999.
			e.printStackTrace();
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), 2999);
		}
		return verifyingResultWrapper;
	}

	/**
	 * Verify rsa signature.
	 * 
	 * @param encodedDigest
	 *            the encoded digest
	 * @param data
	 *            the data
	 * @param signatureAlgorithm
	 *            the signature algorithm
	 * @param signerCertificate
	 *            the signer certificate
	 * @param verifyingProperties
	 *            the verifying properties
	 * @return the result wrapper
	 */
	public VerifyingResultWrapper verifyRSASignature(
			final byte[] encodedDigest,
			final byte[] data,
			final SupportedSignatureAlgorithm signatureAlgorithm,
			final Certificate signerCertificate,
			final VerifyingProperties verifyingProperties) {
		// Unlike the other single-signature methods, a refusal here also copies the message and
		// code into the wrapper.
		this.verifyingResultWrapper = new VerifyingResultWrapper();
		rsaVerifier.setResultWrapper(verifyingResultWrapper);
		rsaVerifier.setVerifyingProperties(verifyingProperties);
		CryptoLogger.log(TEXTS[21]
				+ (SdkSettings.isUseTSL() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[11]
				+ (SdkSettings.isOmitTSLforPoland() ? TEXTS[10] : TEXTS[3])
				+ TEXTS[16]
				+ (SdkSettings.isUseOCSPoverCRL() ? TEXTS[10] : TEXTS[3]));
		try {
			final boolean success = rsaVerifier.verify(encodedDigest,
					data, signatureAlgorithm, signerCertificate);
			if (!success) {
				failMessage = rsaVerifier.getFailMessage();
				failCode = rsaVerifier.getFailCode();
				// Both the adapter fields and the wrapper receive the verifier's message and code.
				verifyingResultWrapper.setFailureMessage(failMessage, failCode);
				verifyingResultWrapper.setResult(2);
			} else verifyingResultWrapper.setResult(0);
		} catch (final CryptoException e) {
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());
		} catch (final Exception e) {
			e.printStackTrace();
			verifyingResultWrapper.setResult(1);
			verifyingResultWrapper.setFailureMessage(e.getMessage(), 2999);
		}
		return verifyingResultWrapper;
	}

	/**
	 * Sets the certificate info wrapper factory.
	 * 
	 * @param certificateInfoWrapperFactory
	 *            the new certificate info wrapper factory
	 */
	public void setCertificateInfoWrapperFactory(
			final CertificateInfoWrapperFactory certificateInfoWrapperFactory) {
		this.certificateInfoWrapperFactory2 = certificateInfoWrapperFactory;
	}

	/**
	 * Gets the verifying result wrapper.
	 * 
	 * @return the verifying result wrapper
	 */
	public VerifyingResultWrapper getVerifyingResultWrapper() {
		// Null until a verify method has run; afterwards, the wrapper created by the latest call.
		return verifyingResultWrapper;
	}

	/**
	 * Gets the fail message.
	 * 
	 * @return the fail message
	 */
	public String getFailMessage() {
		// Empty after construction, set when a verifier returns false, and cleared at the start of
		// verifyData; the single-signature methods do not clear it.
		return failMessage;
	}

	/**
	 * Gets the fail code.
	 * 
	 * @return the fail code
	 */
	public int getFailCode() {
		// -1 after construction and after the reset in verifyData, until a verifier reports a
		// code.
		return failCode;
	}

	/**
	 * Sets the xa ad es update signature service.
	 * 
	 * @param signatureService
	 *            the new xa ad es update signature service
	 */
	public void setXaAdESUpdateSignatureService(
			final XadesSigner signatureService) {
		// Later addActionListener calls pass the listener to the signer given here.
		this.xadesUpdateService = signatureService;
	}
}
