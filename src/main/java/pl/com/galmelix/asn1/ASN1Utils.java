package pl.com.galmelix.asn1;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.util.encoders.Hex;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.TimeBase;
import org.mozilla.jss.asn1.GeneralizedTime;
import org.mozilla.jss.pkcs7.Attribute;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkcs7.IssuerAndSerialNumber;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.cert.Extension;

import pl.com.galmelix.crypto.common.utils.CertificateInformation;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.library.CertificateUsage;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapper;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.localstore.CACert;
import pl.com.galmelix.localstore.LocalStore;

/**
 * Helpers over the ASN.1 values: encoding and decoding, reading certificates
 * (usage, qualified statements, extensions), signer infos (signing time,
 * certificate, attributes) and certificate paths from a local store.
 */
public class ASN1Utils {

	/** Semantics identifiers of a Polish natural person in a subject serial number. */
	private static final String[] POLISH_PERSON_PREFIXES = { "PNOPL-", "PESEL:" };

	/** The longest path that is followed up a local store. */
	private static final int MAX_PATH = 16;

	public static byte[] encode(ASN1Value value) {
		return ASN1Util.encode(value);
	}

	public static ASN1Value decode(ASN1Template template, byte[] encoded) throws InvalidBERException {
		return ASN1Util.decode(template, encoded);
	}

	/** What the certificate's key usage extension allows; both when it has none. */
	public static CertificateUsage getCertificateUsage(Certificate cert) {
		ASN1Primitive value = extensionValue(cert, OidConstants.KEY_USAGE);
		if (value == null) {
			return CertificateUsage.SIGNATURES_AND_ENCRYPTION;
		}
		KeyUsage usage = KeyUsage.getInstance(value);
		// keyCertSign and cRLSign count as signing; when no bit from either group is set, the
		// result is SIGNATURES.
		boolean signs = usage.hasUsages(KeyUsage.digitalSignature) || usage.hasUsages(KeyUsage.nonRepudiation)
				|| usage.hasUsages(KeyUsage.keyCertSign) || usage.hasUsages(KeyUsage.cRLSign);
		boolean encrypts = usage.hasUsages(KeyUsage.keyEncipherment) || usage.hasUsages(KeyUsage.dataEncipherment)
				|| usage.hasUsages(KeyUsage.keyAgreement);
		if (signs && encrypts) {
			return CertificateUsage.SIGNATURES_AND_ENCRYPTION;
		}
		return encrypts ? CertificateUsage.ENCRYPTION : CertificateUsage.SIGNATURES;
	}

	/** Whether the certificate states that its key is on a qualified device (QcSSCD). */
	public static boolean isQualifiedSecureDevice(Certificate cert) {
		return hasQcStatement(cert, OidConstants.QC_SSCD);
	}

	/**
	 * Whether the certificate is qualified at the date: it states QcCompliance, is
	 * valid then, and (given a store) its issuer is in the store.
	 */
	public static QualificationType getQualificationType(Certificate cert, LocalStore store, Date date)
			throws CryptoException {
		// Checks run in order: no QcCompliance, or a date outside validity, gives NOT_QUALIFIED
		// before the store is asked; an issuer missing from the store gives only UNKNOWN.
		if (!hasQcStatement(cert, OidConstants.QC_COMPLIANCE)) {
			return QualificationType.NOT_QUALIFIED;
		}
		CertificateInfo info = cert.getInfo();
		// Both bounds are inclusive, so a date equal to notBefore or notAfter passes; a null date
		// skips this check.
		if (date != null && (date.before(info.getNotBefore()) || date.after(info.getNotAfter()))) {
			return QualificationType.NOT_QUALIFIED;
		}
		if (store != null && store.getCACert(cert) == null) {
			return QualificationType.UNKNOWN;
		}
		return QualificationType.QUALIFIED;
	}

	/**
	 * Whether the subject is a Polish natural person: its serial number carries the
	 * Polish personal number semantics identifier; with a store, the issuer must be in it.
	 */
	public static boolean isPolishPersonalCertificate(Certificate cert, LocalStore store) {
		X500Name subject = cert.getInfo().getSubject().toX500Name();
		boolean personal = false;
		for (RDN rdn : subject.getRDNs(new ASN1ObjectIdentifier(OidConstants.SERIAL_NUMBER))) {
			// Upper-cased with the root locale, so lower-case prefixes match too, without
			// locale-specific case rules.
			String serial = IETFUtils.valueToString(rdn.getFirst().getValue()).toUpperCase(Locale.ROOT);
			for (String prefix : POLISH_PERSON_PREFIXES) {
				// One serial number RDN with either prefix is enough.
				personal |= serial.startsWith(prefix);
			}
		}
		if (!personal || store == null) {
			return personal;
		}
		try {
			return store.getCACert(cert) != null;
		} catch (CryptoException ex) {
			return false;
		}
	}

	/** The signing time among the signer's signed attributes, or null. */
	public static Date getDate(SignerInfo signer) {
		SET attributes = signer.getAuthenticatedAttributes();
		if (attributes == null) {
			return null;
		}
		// The first signing time attribute with a value decides; later ones and further values are
		// ignored.
		for (int k = 0; k < attributes.size(); k++) {
			Attribute attribute = (Attribute) attributes.elementAt(k);
			if (OidConstants.SIGNING_TIME.equals(attribute.getType().toDottedString())
					&& attribute.getValues().size() > 0) {
				ASN1Value value = attribute.getValues().elementAt(0);
				if (value instanceof TimeBase) {
					return ((TimeBase) value).toDate();
				}
				// Other value types, such as ANY, are re-encoded and parsed as GeneralizedTime; if
				// that fails the result is null and later attributes are not tried.
				try {
					return ((GeneralizedTime) ASN1Util.decode(GeneralizedTime.getTemplate(), ASN1Util.encode(value))).toDate();
				} catch (InvalidBERException ex) {
					return null;
				}
			}
		}
		return null;
	}

	/** The certificate of the signer among those of its SignedData, or null. */
	public static Certificate getSigningCertificate(SignerInfo signer) {
		SignedData signedData = signer.getSignedData();
		IssuerAndSerialNumber id = signer.getIssuerAndSerialNumber();
		if (signedData == null || id == null) {
			return null;
		}
		SET certificates = signedData.getCertificates();
		for (int k = 0; k < certificates.size(); k++) {
			ASN1Value element = certificates.elementAt(k);
			// Entries that are neither a CertificateChoice nor a Certificate are skipped.
			Certificate cert = element instanceof CertificateChoice ? ((CertificateChoice) element).getCertificate()
					: element instanceof Certificate ? (Certificate) element : null;
			// The signer is identified by the DER of the issuer name plus the serial number, as
			// IssuerAndSerialNumber defines it.
			if (cert != null && Arrays.equals(cert.getInfo().getIssuer().getEncoded(), id.getIssuer().getEncoded())
					&& cert.getInfo().getSerialNumber().equals(id.getSerialNumber())) {
				return cert;
			}
		}
		return null;
	}

	/**
	 * The path from the certificate up through the issuers found in the store,
	 * ending at a self-signed certificate or where no issuer is found.
	 */
	public static List<CertificateInfoWrapper> buildCertChain(Certificate cert, LocalStore store,
			CertificateInfoWrapperFactory factory) {
		CertificateInfoWrapperFactory wrappers = factory != null ? factory : new CertificateInfoWrapperFactory();
		List<CertificateInfoWrapper> chain = new ArrayList<CertificateInfoWrapper>();
		// Byte arrays are compared by content with Arrays.equals, because the list would otherwise
		// compare identity; a repeated certificate ends the path.
		List<byte[]> seen = new ArrayList<byte[]>();
		Certificate current = cert;
		// At most MAX_PATH (16) certificates are returned, even without a loop.
		while (current != null && chain.size() < MAX_PATH) {
			byte[] encoded = current.getEncoded();
			for (byte[] earlier : seen) {
				if (Arrays.equals(earlier, encoded)) {
					return chain;
				}
			}
			seen.add(encoded);
			try {
				chain.add(wrappers.createCertificateInfoWrapper(encoded));
				// Without a store, the path holds only the given certificate.
				if (store == null) {
					break;
				}
				CACert issuer = store.getCACert(current);
				// An issuer already in the path is caught by the seen check on the next pass.
				current = issuer == null ? null : issuer.getCertificate();
			} catch (CertificateException | CryptoException | InvalidBERException ex) {
				break;
			}
		}
		return chain;
	}

	/** The certificate path, as {@link #buildCertChain}. */
	public static List<CertificateInfoWrapper> buildCertPath(Certificate cert, LocalStore store,
			CertificateInfoWrapperFactory factory) {
		return buildCertChain(cert, store, factory);
	}

	/** The certificate path, as {@link #buildCertChain}. */
	public static List<CertificateInfoWrapper> getCertPath(Certificate cert, LocalStore store,
			CertificateInfoWrapperFactory factory) {
		return buildCertChain(cert, store, factory);
	}

	/** The attributes (the signer's signed ones when none are given) by type: the hex DER of their values. */
	public static Properties getAttributes(SET attributes, SignerInfo signer) {
		return toAttributeSet(attributes, signer);
	}

	/** The attributes (the signer's signed ones when none are given) by type: the hex DER of their values. */
	public static Properties toAttributeSet(SET attributes, SignerInfo signer) {
		Properties result = new Properties();
		for (Attribute attribute : toAttributeList(attributes, signer)) {
			StringBuilder values = new StringBuilder();
			for (int k = 0; k < attribute.getValues().size(); k++) {
				if (k > 0) {
					values.append(',');
				}
				// Each value is the hex of its DER, joined with commas; an attribute with no
				// values maps to an empty string.
				values.append(Hex.toHexString(ASN1Util.encode(attribute.getValues().elementAt(k))));
			}
			// A repeated attribute type overwrites the earlier entry.
			result.setProperty(attribute.getType().toDottedString(), values.toString());
		}
		return result;
	}

	/** The attributes (the signer's signed ones when none are given) in their order. */
	public static List<Attribute> toAttributeList(SET attributes, SignerInfo signer) {
		// Given attributes take precedence over the signer's; with neither, the list is empty.
		SET source = attributes != null ? attributes : signer == null ? null : signer.getAuthenticatedAttributes();
		List<Attribute> result = new ArrayList<Attribute>();
		if (source != null) {
			for (int k = 0; k < source.size(); k++) {
				result.add((Attribute) source.elementAt(k));
			}
		}
		return result;
	}

	/**
	 * The certificate's extension with the OID (its value in hex), or else the
	 * subject attribute of that type (its text); null when it has neither.
	 */
	public static CertificateInformation findCertificateInformation(CertificateInfo info, String oid) {
		Extension extension = info.getExtension(new OBJECT_IDENTIFIER(oid));
		if (extension != null) {
			// Both the value and its display text are the hex of the extension value.
			String value = Hex.toHexString(extension.getValue().toByteArray());
			return new CertificateInformation(oid, value, value);
		}
		RDN[] rdns = info.getSubject().toX500Name().getRDNs(new ASN1ObjectIdentifier(oid));
		if (rdns.length == 0) {
			return null;
		}
		// Only the first RDN of that type and its first value are used.
		String text = IETFUtils.valueToString(rdns[0].getFirst().getValue());
		return new CertificateInformation(oid, text, text);
	}

	/** The parsed value of the certificate's extension with the OID, or null. */
	private static ASN1Primitive extensionValue(Certificate cert, String oid) {
		Extension extension = cert.getInfo().getExtension(new OBJECT_IDENTIFIER(oid));
		if (extension == null) {
			return null;
		}
		try {
			// Extension bytes that do not parse are treated as absent.
			return ASN1Primitive.fromByteArray(extension.getValue().toByteArray());
		} catch (IOException ex) {
			return null;
		}
	}

	private static boolean hasQcStatement(Certificate cert, String statementId) {
		ASN1Primitive value = extensionValue(cert, OidConstants.QC_STATEMENTS);
		// A missing or unparseable QcStatements extension means no statement is present.
		if (!(value instanceof ASN1Sequence)) {
			return false;
		}
		for (int k = 0; k < ((ASN1Sequence) value).size(); k++) {
			QCStatement statement = QCStatement.getInstance(((ASN1Sequence) value).getObjectAt(k));
			if (statementId.equals(statement.getStatementId().getId())) {
				return true;
			}
		}
		return false;
	}
}
