/*
 * Routes signing requests to one of several format-specific signer objects and packs the outcome
 * into a SigningResultWrapper. The constructor builds each signer once and gives them all the same
 * password container, and gives most of them the adapter's certificate info factory. The XmlSigner
 * and the SignatureWriter share one XadesSigner as their context. Each wrapper-returning entry
 * point installs a fresh ResultLogger as CryptoLogger's secondary logger and picks a signer from
 * the signature type and flags in SigningProperties. It then grades the result by certificate type
 * and attaches the certificate chain and text report. Failures inside the try blocks are recorded
 * in the wrapper as result 3, while the two byte-array methods throw instead.
 */
package pl.com.galmelix.crypto.library.adapters;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.asn1.Asn1Data;
import pl.com.galmelix.asn1.Asn1Sequence;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedCertificateType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.interfaces.ILogger;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.ResultLogger;
import pl.com.galmelix.crypto.library.wrappers.SigningResultWrapper;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.logging.LogConfigurator;
import pl.com.galmelix.logging.LogMessage;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.x509.signing.CmsSigner;
import pl.com.galmelix.x509.signing.CmsXadesSigner;
import pl.com.galmelix.x509.signing.EldSigner;
import pl.com.galmelix.x509.signing.ElnSigner;
import pl.com.galmelix.x509.signing.ElsSigner;
import pl.com.galmelix.x509.signing.PadesSigner;
import pl.com.galmelix.x509.signing.PkcsSigner;
import pl.com.galmelix.x509.signing.RsaSigner;
import pl.com.galmelix.xml.signature.engine.impl.CerberSigner;
import pl.com.galmelix.xml.signing.SignatureWriter;
import pl.com.galmelix.xml.signing.XadesSigner;
import pl.com.galmelix.xml.signing.XmlSigner;

/**
 * Per-call state lives in the signingResultWrapper field and in the result wrappers handed to the
 * signers, so concurrent calls on one instance would overwrite each other's wrapper.
 */
public class SigningAdapter extends BaseAdapter {
	/**
	 * Handles XAdES and XMLDSig types that are not enveloped, and also ASiC-S XAdES in the URI
	 * overload. It also performs XAdES countersignatures.
	 */
	private XmlSigner xmlSigner = null;
	/**
	 * Performs plain PKCS7 and ASiC-S CAdES signing when neither the countersignature flag nor the
	 * parallel flag is set.
	 */
	private CmsSigner pkcs7Signer = null;
	/**
	 * Performs PKCS7 countersignatures in each entry point that offers them: both createSignature
	 * overloads and createCounterSignature.
	 */
	private PkcsSigner asicSigner = null;
	/**
	 * Performs PKCS7 parallel signatures through signParallel, in both createSignature overloads
	 * and in createParallelSignature.
	 */
	private CmsXadesSigner xadesSigner = null;
	private ElsSigner elsSigner = null;
	private EldSigner eldSigner = null;
	private ElnSigner elnSigner = null;
	/**
	 * Serves both RSA signature types. The SHA-256 type passes SupportedDigestAlgorithm.SHA256
	 * explicitly, while the plain type uses the three-argument sign.
	 */
	private RsaSigner rsaSigner = null;
	/**
	 * In the URI overload it is the fallback for any type no earlier branch matched. In the stream
	 * overload it is chosen only when isCERBER holds.
	 */
	private CerberSigner cerberSigner = null;
	/**
	 * Chosen when either the signature type or the properties' enveloped flag says enveloped. It
	 * shares xmlContext with xmlSigner.
	 */
	private SignatureWriter envelopedSigner = null;
	private PadesSigner padesSigner = null;
	/**
	 * Never asked to sign directly here. It is the context given to xmlSigner and envelopedSigner,
	 * and it receives listeners through setActionListener rather than addActionListener.
	 */
	private XadesSigner xmlContext = null;
	/**
	 * Replaced by a new wrapper at the start of each wrapper-returning call, so the getter reports
	 * the latest such call. The byte-array overloads leave it untouched.
	 */
	private SigningResultWrapper signingResultWrapper;
	/**
	 * Filled once by the static initializer. Entries are passed to MessageManager.getMessage or
	 * used as charset names for stack-trace text.
	 */
	private static final String[] decodedStrings;

	/**
	 * Returns null until one of the wrapper-returning methods has run, because the field starts
	 * unset.
	 */
	public SigningResultWrapper getSigningResultWrapper() {
		return this.signingResultWrapper;
	}

	/**
	 * Every signer gets the same password container passed in here. The ELS, ELD, ELN, Cerber and
	 * RSA signers are not given the certificate info factory.
	 */
	public SigningAdapter(PasswordContainer passwordContainer) {
		this.passwordContainer = passwordContainer;
		// Created first, because both xmlSigner and envelopedSigner are handed this same context
		// below.
		this.xmlContext = new XadesSigner();
		this.xmlContext.setCertificateInfoWrapperFactory(this.certificateInfoWrapperFactory);
		this.xmlContext.setPasswordContainer(this.passwordContainer);
		this.xmlSigner = new XmlSigner();
		this.xmlSigner.setCertificateInfoWrapperFactory(this.certificateInfoWrapperFactory);
		this.xmlSigner.setPasswordContainer(this.passwordContainer);
		this.xmlSigner.setContext(this.xmlContext);
		this.pkcs7Signer = new CmsSigner();
		this.pkcs7Signer.setCertificateInfoWrapperFactory(this.certificateInfoWrapperFactory);
		this.pkcs7Signer.setPasswordContainer(this.passwordContainer);
		this.asicSigner = new PkcsSigner();
		this.asicSigner.setCertificateInfoWrapperFactory(this.certificateInfoWrapperFactory);
		this.asicSigner.setPasswordContainer(this.passwordContainer);
		this.xadesSigner = new CmsXadesSigner();
		this.xadesSigner.setCertificateInfoWrapperFactory(this.certificateInfoWrapperFactory);
		this.xadesSigner.setPasswordContainer(this.passwordContainer);
		this.padesSigner = new PadesSigner();
		this.padesSigner.setCertificateInfoWrapperFactory(this.certificateInfoWrapperFactory);
		this.padesSigner.setPasswordContainer(this.passwordContainer);
		this.elsSigner = new ElsSigner();
		this.elsSigner.setPasswordContainer(this.passwordContainer);
		this.eldSigner = new EldSigner();
		this.eldSigner.setPasswordContainer(this.passwordContainer);
		this.elnSigner = new ElnSigner();
		this.elnSigner.setPasswordContainer(this.passwordContainer);
		this.cerberSigner = new CerberSigner();
		this.cerberSigner.setPasswordContainer(this.passwordContainer);
		this.envelopedSigner = new SignatureWriter();
		this.envelopedSigner.setCertificateInfoWrapperFactory(this.certificateInfoWrapperFactory);
		this.envelopedSigner.setPasswordContainer(this.passwordContainer);
		this.envelopedSigner.setContext(this.xmlContext);
		this.rsaSigner = new RsaSigner();
		this.rsaSigner.setPasswordContainer(this.passwordContainer);
	}

	/**
	 * Performs the same wiring as the one-argument constructor, then installs the logger through
	 * CryptoLogger's class-level setPrimaryLogger rather than on this instance.
	 */
	public SigningAdapter(PasswordContainer passwordContainer, ILogger logger) {
		this(passwordContainer);
		CryptoLogger.setPrimaryLogger(logger);
	}

	/**
	 * Adds the listener to the signers and to the shared XAdES context, then stores it on the
	 * adapter itself.
	 */
	public void addActionListener(IAdapterActionListener aal) {
		this.xmlSigner.addActionListener(aal);
		this.pkcs7Signer.addActionListener(aal);
		this.asicSigner.addActionListener(aal);
		this.xadesSigner.addActionListener(aal);
		this.padesSigner.addActionListener(aal);
		this.elsSigner.addActionListener(aal);
		this.eldSigner.addActionListener(aal);
		this.elnSigner.addActionListener(aal);
		this.cerberSigner.addActionListener(aal);
		this.envelopedSigner.addActionListener(aal);
		this.xmlContext.setActionListener(aal);
		setActionListener(aal);
	}

	/**
	 * Signs the data at inputDataPath and writes the result to the wrapper. Result 0 means
	 * QUALIFIED, 2 means NONQUALIFIED_OSOBISTY, 1 means any other certificate type, and 3 means a
	 * failure was caught. The second URI is recorded as the signature file.
	 */
	public SigningResultWrapper createSignature(URI inputDataPath, URI parallelInputData, SigningProperties properties) {
		ResultLogger resultLogger = new ResultLogger();
		// Routes this run's CryptoLogger output into resultLogger, whose text becomes the
		// wrapper's text report.
		CryptoLogger.setSecondaryLogger(resultLogger);
		// Done before the try block, so the data location is set on the properties even when
		// pre-verification later fails.
		properties.setDataLocation(inputDataPath);
		this.signingResultWrapper = new SigningResultWrapper();
		try {
			// Runs before any signer is called, so a certificate that fails pre-verification
			// aborts the call with CertVerificationException.
			preVerifySignature(properties);
			notifyBeginAction(5);
			LogConfigurator.logWithKey(Level.INFO, LogMessage.SIGNATURE_PROCESS_START);

			this.signingResultWrapper.setDataToSign(inputDataPath);
			this.signingResultWrapper.setSignatureType(properties.getSignatureType());
			// ASiC types also raise the asic flag on the properties before the signer is chosen.
			if (properties.getSignatureType().isASIC()) {
				properties.setAsic(true);
			}
			// Branch order decides the signer. For XAdES the enveloped test reads the properties,
			// but for XMLDSig it reads the type. For example, XAdES with properties.isEnveloped()
			// true fails this condition; if no other earlier test matches, it ends in the
			// envelopedSigner branch.
			if ((properties.getSignatureType().isXAdES() && !properties.isEnveloped())
					|| (properties.getSignatureType().isXMLDSIG() && !properties.getSignatureType().isEnveloped())
					|| (properties.getSignatureType().isASICSXAdES())) {
				// Each signer is given the wrapper before it signs, so it can write its own
				// details into the same object.
				this.xmlSigner.setResultWrapper(this.signingResultWrapper);
				this.xmlSigner.sign(inputDataPath, parallelInputData, properties);
			} else if ((properties.getSignatureType().isPKCS7()) || (properties.getSignatureType().isASICSCAdES())) {
				if (properties.isCounterSignature()) {
					this.asicSigner.setResultWrapper(this.signingResultWrapper);
					this.asicSigner.counterSign(inputDataPath, parallelInputData, properties);
				} else if (properties.isParallelSignature()) {
					this.xadesSigner.setResultWrapper(this.signingResultWrapper);
					this.xadesSigner.signParallel(inputDataPath, parallelInputData, properties);
				} else {
					this.pkcs7Signer.setResultWrapper(this.signingResultWrapper);
					this.pkcs7Signer.sign(inputDataPath, parallelInputData, properties);
				}
			} else if (properties.getSignatureType().isPADES()) {
				this.padesSigner.setResultWrapper(this.signingResultWrapper);
				this.padesSigner.sign(inputDataPath, parallelInputData, properties);
			} else if ((properties.getSignatureType().isEnveloped()) || (properties.isEnveloped())) {
				this.envelopedSigner.setResultWrapper(this.signingResultWrapper);
				this.envelopedSigner.sign(inputDataPath, parallelInputData, properties);
			} else if (properties.getSignatureType().isELS()) {
				this.elsSigner.setResultWrapper(this.signingResultWrapper);
				this.elsSigner.sign(inputDataPath, parallelInputData, properties);
			} else if (properties.getSignatureType().isELD()) {
				this.eldSigner.setResultWrapper(this.signingResultWrapper);
				this.eldSigner.sign(inputDataPath, parallelInputData, properties);
			} else if (properties.getSignatureType().isELN()) {
				this.elnSigner.setResultWrapper(this.signingResultWrapper);
				this.elnSigner.sign(inputDataPath, parallelInputData, properties);
			} else if (properties.getSignatureType().isRSASignature()) {
				this.rsaSigner.setResultWrapper(this.signingResultWrapper);
				this.rsaSigner.sign(inputDataPath, parallelInputData, properties);
			} else if (properties.getSignatureType().isRSASHA256()) {
				this.rsaSigner.setResultWrapper(this.signingResultWrapper);
				this.rsaSigner.sign(inputDataPath, parallelInputData, SupportedDigestAlgorithm.SHA256, properties);
			} else {
				this.cerberSigner.setResultWrapper(this.signingResultWrapper);
				this.cerberSigner.sign(inputDataPath, parallelInputData, properties);
			}
			this.signingResultWrapper.setSignatureFile(parallelInputData);

			// Grades the finished signature by the signing certificate's type. QUALIFIED gives 0,
			// NONQUALIFIED_OSOBISTY gives 2, and anything else gives 1.
			if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.QUALIFIED) {
				this.signingResultWrapper.setResult(0);
			} else if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.NONQUALIFIED_OSOBISTY) {
				this.signingResultWrapper.setResult(2);
			} else {
				this.signingResultWrapper.setResult(1);
			}
			// Builds the chain from the signing certificate through the local store, using a new
			// factory rather than the adapter's own.
			this.signingResultWrapper.setCertPath(ASN1Utils.buildCertChain(properties.getKeyCertInfo().getCertDecoded(),
					properties.getLocalStore(), new CertificateInfoWrapperFactory()));
			// Set again in the finally block, which runs after this and also covers the failure
			// paths.
			this.signingResultWrapper.setTextReport(resultLogger.toString());
			notifyEndAction(5);
		} catch (CertVerificationException e) {
			this.signingResultWrapper.setResult(3);
			this.signingResultWrapper.setFailMessage(e.getMessage(), e.getCode());
			CryptoLogger.log(e.getMessage());
			LogConfigurator.logWithKey(Level.INFO, LogMessage.CERTIFICATE_SET_CANCEL);
		} catch (PasswordException pe) {
			this.signingResultWrapper.setResult(3);
			// A PasswordException without a message gets a text from MessageManager and the fixed
			// code 3003 instead of its own code.
			if (pe.getMessage() == null) {
				this.signingResultWrapper.setFailMessage(MessageManager.getMessage(decodedStrings[1]), 3003);
				CryptoLogger.log(MessageManager.getMessage(decodedStrings[2]));
			} else {
				this.signingResultWrapper.setFailMessage(pe.getMessage(), pe.getCode());
				CryptoLogger.log(pe.getMessage());
			}
			LogConfigurator.logWithKey(Level.INFO, LogMessage.PIN_CANCEL);
		} catch (Exception e) {
			// The trace is printed to standard error and also captured into a buffer, so the
			// wrapper can carry it.
			e.printStackTrace();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);

			// Code 2999 is the generic failure code here. A null message leaves the fail message
			// unset, although the result still becomes 3.
			if (e.getMessage() != null) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			try {
				// Converts the captured trace using the charset named by decodedStrings[7]. If
				// that name is not supported, the platform default charset is used.
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray(), decodedStrings[7]));
			} catch (UnsupportedEncodingException uee) {
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray()));
			}
			this.signingResultWrapper.setResult(3);
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			CryptoLogger.log(e.getMessage());
		} finally {
			// Runs on success and on failure, so the report holds all lines logged so far,
			// including those from the failure handling.
			this.signingResultWrapper.setTextReport(resultLogger.toString());
			LogConfigurator.logWithKey(Level.INFO, LogMessage.SIGNATURE_PROCESS_END);
		}
		return this.signingResultWrapper;
	}

	/**
	 * Stream-based counterpart of the URI overload, with these differences: no data location, no
	 * ASiC handling and no signature file. Cerber is used only on an explicit isCERBER match. A
	 * type matching no branch raises an exception, which ends as result 3 with code 2999.
	 */
	public SigningResultWrapper createSignature(InputData inputData, OutputData parallelInputData, SigningProperties properties) {
		ResultLogger resultLogger = new ResultLogger();
		CryptoLogger.setSecondaryLogger(resultLogger);
		this.signingResultWrapper = new SigningResultWrapper();
		try {
			preVerifySignature(properties);
			notifyBeginAction(5);
			LogConfigurator.logWithKey(Level.INFO, LogMessage.SIGNATURE_PROCESS_START);
			this.signingResultWrapper.setSignatureType(properties.getSignatureType());
			// Unlike the URI overload, ASiC-S XAdES is not routed to xmlSigner here.
			if ((properties.getSignatureType().isXAdES() && !properties.isEnveloped())
					|| (properties.getSignatureType().isXMLDSIG() && !properties.getSignatureType().isEnveloped())) {
				this.xmlSigner.setResultWrapper(this.signingResultWrapper);
				this.xmlSigner.sign(inputData, parallelInputData, properties);
			} else if (properties.getSignatureType().isPKCS7()) {
				if (properties.isCounterSignature()) {
					this.asicSigner.counterSign(inputData, parallelInputData, properties);
				} else if (properties.isParallelSignature()) {
					this.xadesSigner.signParallel(null, inputData, parallelInputData, properties);
				} else {
					this.pkcs7Signer.setResultWrapper(this.signingResultWrapper);
					this.pkcs7Signer.sign(inputData, parallelInputData, properties);
				}
			} else if (properties.getSignatureType().isPADES()) {
				this.padesSigner.setResultWrapper(this.signingResultWrapper);
				this.padesSigner.sign(inputData, parallelInputData, properties);
			} else if (properties.getSignatureType().isCERBER()) {
				this.cerberSigner.setResultWrapper(this.signingResultWrapper);
				this.cerberSigner.sign(inputData, parallelInputData, properties);
			} else if (properties.getSignatureType().isELS()) {
				this.elsSigner.setResultWrapper(this.signingResultWrapper);
				this.elsSigner.sign(inputData, parallelInputData, properties);
			} else if (properties.getSignatureType().isELD()) {
				this.eldSigner.setResultWrapper(this.signingResultWrapper);
				this.eldSigner.sign(inputData, parallelInputData, properties);
			} else if (properties.getSignatureType().isELN()) {
				this.elnSigner.setResultWrapper(this.signingResultWrapper);
				this.elnSigner.sign(inputData, parallelInputData, properties);
			} else if (properties.getSignatureType().isRSASignature()) {
				this.rsaSigner.setResultWrapper(this.signingResultWrapper);
				this.rsaSigner.sign(inputData, parallelInputData, properties);
			} else if (properties.getSignatureType().isRSASHA256()) {
				this.rsaSigner.setResultWrapper(this.signingResultWrapper);
				this.rsaSigner.sign(inputData, parallelInputData, SupportedDigestAlgorithm.SHA256, properties);
			} else if (properties.getSignatureType().isRSASignature()) {
				this.rsaSigner.setResultWrapper(this.signingResultWrapper);
				this.rsaSigner.sign(inputData, parallelInputData, properties);
			} else if ((properties.getSignatureType().isEnveloped()) || (properties.isEnveloped())) {
				this.envelopedSigner.setResultWrapper(this.signingResultWrapper);
				this.envelopedSigner.sign(inputData, parallelInputData, properties);
			} else {
				// Unmatched types are rejected, and the generic catch below turns this into result
				// 3 with code 2999.
				throw new Exception(MessageManager.getMessage(decodedStrings[6]));
			}

			if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.QUALIFIED) {
				this.signingResultWrapper.setResult(0);
			} else if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.NONQUALIFIED_OSOBISTY) {
				this.signingResultWrapper.setResult(2);
			} else {
				this.signingResultWrapper.setResult(1);
			}
			this.signingResultWrapper.setCertPath(ASN1Utils.buildCertChain(properties.getKeyCertInfo().getCertDecoded(),
					properties.getLocalStore(), new CertificateInfoWrapperFactory()));
			this.signingResultWrapper.setTextReport(resultLogger.toString());
			notifyEndAction(5);
		} catch (CertVerificationException e) {
			this.signingResultWrapper.setResult(3);
			this.signingResultWrapper.setFailMessage(e.getMessage(), e.getCode());
			CryptoLogger.log(e.getMessage());
			LogConfigurator.logWithKey(Level.INFO, LogMessage.CERTIFICATE_SET_CANCEL);
		} catch (PasswordException pe) {
			this.signingResultWrapper.setResult(3);
			// Message and code are passed through as they are; there is no fallback text for a
			// null message as in the URI overload.
			this.signingResultWrapper.setFailMessage(pe.getMessage(), pe.getCode());
			CryptoLogger.log(pe.getMessage());
			LogConfigurator.logWithKey(Level.INFO, LogMessage.PIN_CANCEL);
		} catch (Exception e) {
			e.printStackTrace();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);

			if (e.getMessage() != null) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			try {
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray(), decodedStrings[7]));
			} catch (UnsupportedEncodingException uee) {
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray()));
			}
			this.signingResultWrapper.setResult(3);
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			CryptoLogger.log(e.getMessage());
		} finally {
			this.signingResultWrapper.setTextReport(resultLogger.toString());
			LogConfigurator.logWithKey(Level.INFO, LogMessage.SIGNATURE_PROCESS_END);
		}
		return this.signingResultWrapper;
	}

	/**
	 * Countersigns existing signed data for XAdES or PKCS7 types only. signatureId reaches only
	 * the XAdES signer. Unlike createSignature, this method skips pre-verification and the start
	 * and end log entries.
	 */
	public SigningResultWrapper createCounterSignature(InputData inputData, OutputData outputData, String signatureId,
			SigningProperties properties) {
		ResultLogger resultLogger = new ResultLogger();
		CryptoLogger.setSecondaryLogger(resultLogger);
		this.signingResultWrapper = new SigningResultWrapper();
		try {
			notifyBeginAction(5);
			this.signingResultWrapper.setSignatureType(properties.getSignatureType());
			if (properties.getSignatureType().isXAdES()) {
				this.xmlSigner.setResultWrapper(this.signingResultWrapper);
				this.xmlSigner.counterSign(inputData, outputData, signatureId, properties);
			} else if (properties.getSignatureType().isPKCS7()) {
				this.asicSigner.setResultWrapper(this.signingResultWrapper);
				this.asicSigner.counterSign(inputData, outputData, properties);
			} else {
				// Types other than XAdES and PKCS7 are rejected and recorded as result 3 with code
				// 2999 by the generic catch.
				throw new Exception(MessageManager.getMessage(decodedStrings[4]));
			}

			if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.QUALIFIED) {
				this.signingResultWrapper.setResult(0);
			} else if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.NONQUALIFIED_OSOBISTY) {
				this.signingResultWrapper.setResult(2);
			} else {
				this.signingResultWrapper.setResult(1);
			}
			this.signingResultWrapper.setCertPath(ASN1Utils.buildCertChain(properties.getKeyCertInfo().getCertDecoded(),
					properties.getLocalStore(), new CertificateInfoWrapperFactory()));
			this.signingResultWrapper.setTextReport(resultLogger.toString());
			notifyEndAction(5);
		} catch (PasswordException pe) {
			this.signingResultWrapper.setResult(3);
			this.signingResultWrapper.setFailMessage(pe.getMessage(), pe.getCode());
			CryptoLogger.log(pe.getMessage());
		} catch (Exception e) {
			// Unlike the other handlers, this one only captures the trace and does not print it to
			// standard error. The charset name comes from decodedStrings[5].
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);

			if (e.getMessage() != null) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			try {
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray(), decodedStrings[5]));
			} catch (UnsupportedEncodingException uee) {
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray()));
			}
			this.signingResultWrapper.setResult(3);
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			CryptoLogger.log(e.getMessage());
		} finally {
			this.signingResultWrapper.setTextReport(resultLogger.toString());
		}
		return this.signingResultWrapper;
	}

	/**
	 * Accepts only PKCS7 types and passes the three streams unchanged to xadesSigner.signParallel.
	 * The call is bracketed by two MessageManager log lines, which end up in the text report.
	 */
	public SigningResultWrapper createParallelSignature(InputData inputData, InputData signatureData, OutputData outputData,
			SigningProperties properties) {
		ResultLogger resultLogger = new ResultLogger();
		CryptoLogger.setSecondaryLogger(resultLogger);
		this.signingResultWrapper = new SigningResultWrapper();
		try {
			notifyBeginAction(5);
			this.signingResultWrapper.setSignatureType(properties.getSignatureType());
			if (properties.getSignatureType().isPKCS7()) {
				// Logged after the secondary logger is installed, so the line appears in this
				// call's text report.
				CryptoLogger.log(MessageManager.getMessage(decodedStrings[3]));
				this.xadesSigner.setResultWrapper(this.signingResultWrapper);
				this.xadesSigner.signParallel(inputData, signatureData, outputData, properties);
				CryptoLogger.log(MessageManager.getMessage(decodedStrings[0]));
			} else {
				throw new Exception(MessageManager.getMessage(decodedStrings[6]));
			}

			if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.QUALIFIED) {
				this.signingResultWrapper.setResult(0);
			} else if (properties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.NONQUALIFIED_OSOBISTY) {
				this.signingResultWrapper.setResult(2);
			} else {
				this.signingResultWrapper.setResult(1);
			}
			this.signingResultWrapper.setCertPath(ASN1Utils.buildCertChain(properties.getKeyCertInfo().getCertDecoded(),
					properties.getLocalStore(), new CertificateInfoWrapperFactory()));
			this.signingResultWrapper.setTextReport(resultLogger.toString());
			notifyEndAction(5);
		} catch (PasswordException pe) {
			this.signingResultWrapper.setResult(3);
			this.signingResultWrapper.setFailMessage(pe.getMessage(), pe.getCode());
			CryptoLogger.log(pe.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);

			if (e.getMessage() != null) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			try {
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray(), decodedStrings[7]));
			} catch (UnsupportedEncodingException uee) {
				this.signingResultWrapper.setStackTrace(new String(baos.toByteArray()));
			}
			this.signingResultWrapper.setResult(3);
			if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
				this.signingResultWrapper.setFailMessage(e.getMessage(), 2999);
			}
			CryptoLogger.log(e.getMessage());
		} finally {
			this.signingResultWrapper.setTextReport(resultLogger.toString());
		}
		return this.signingResultWrapper;
	}

	/**
	 * Signs an ASN.1 sequence with the ELS signer and returns the raw bytes, with no result
	 * wrapper or report. Other types and signer failures are thrown to the caller.
	 * notifyEndAction(5) runs only on success.
	 */
	public byte[] createSignature(Asn1Sequence sequence, SigningProperties properties) throws PasswordException, Exception {
		notifyBeginAction(5);
		if (properties.getSignatureType().isELS()) {
			byte[] signature = this.elsSigner.sign(sequence, properties);
			notifyEndAction(5);
			return signature;
		}
		throw new Exception(MessageManager.getMessage(decodedStrings[6]));
	}

	/**
	 * Signs ASN.1 data with the ELD signer and returns the raw bytes. Other types and signer
	 * failures are thrown, and notifyEndAction(5) runs only on success.
	 */
	public byte[] createSignature(Asn1Data data, SigningProperties properties) throws PasswordException, Exception {
		notifyBeginAction(5);
		if (properties.getSignatureType().isELD()) {
			byte[] signature = this.eldSigner.sign(data, properties);
			notifyEndAction(5);
			return signature;
		}
		throw new Exception(MessageManager.getMessage(decodedStrings[6]));
	}

	// Checks the signing certificate before signing when pre-verification is switched on.
	private void preVerifySignature(SigningProperties properties) throws CertVerificationException {
		// With the setting off, nothing is checked. Otherwise the certificate is checked for the
		// signing purpose at the current time, and only the local store is copied into the
		// verifying properties. The filled VerifyingResultWrapper is then dropped, so only a
		// thrown CertVerificationException can stop the signing.
		if (SdkSettings.isPreVerifySignature()) {
			VerifyingProperties verifyingProperties = new VerifyingProperties();
			verifyingProperties.setLocalStore(properties.getLocalStore());
			VerifyingResultWrapper verifyingResult = new VerifyingResultWrapper();
			new CertVerifier(verifyingProperties, new PublicProvider(), new GregorianCalendar().getTime(), verifyingResult)
					.verifyCertificate(properties.getKeyCertInfo().getCertDecoded(), true, CertVerifier.PURPOSE_SIGNING, null);
		}
	}

	static {
		// Two encoded blocks of length-prefixed chunks; every chunk is XOR-decoded with its block's key.
		String[] strings = new String[8];
		int count = 0;
		String block = "";
		int blockLength = block.length();
		// The first block begins with a 37-character chunk decoded with key 35. Each later chunk's
		// length is the code of the character that follows the previous chunk.
		int chunkLength = 37;
		int key = 35;
		// Starts at -1 because the loop increments before reading. That places the first chunk at
		// index 0 and later steps past each length character.
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			position++;
			if (block.isEmpty()) {
				break;
			}
			char[] chars = block.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask repeats every seven characters. Each character is XORed with key ^
				// mask, so within one block a given position in the cycle always uses the same
				// factor.
				switch (index % 7) {
					case 0:
						mask = 43;
						break;
					case 1:
						mask = 41;
						break;
					case 2:
						mask = 87;
						break;
					case 3:
						mask = 25;
						break;
					case 4:
						mask = 87;
						break;
					case 5:
						mask = 47;
						break;
					default:
						mask = 50;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			// Chunks are stored in the order they are decoded, and interning makes equal strings
			// share one instance.
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			// A remaining character means another chunk follows, and that character's code gives
			// the chunk's length.
			if (position < blockLength) {
				chunkLength = block.charAt(position);
				continue;
			}
			// After the second block the loop ends. After the first block it switches to the
			// second, with a first chunk length of 24 and key 124, and resets position to -1 so
			// reading restarts at index 0.
			if (lastBlock) {
				break;
			}
			block = "";
			blockLength = block.length();
			chunkLength = 24;
			key = 124;
			position = -1;
			lastBlock = true;
		}
		// Assigned once, after all decoding has finished, which a static final field requires.
		decodedStrings = strings;
	}
}
