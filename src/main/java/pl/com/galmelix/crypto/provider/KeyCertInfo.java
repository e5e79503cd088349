/*
 * Holds one certificate together with the token slot, session and key handles and the provider
 * objects used to work with its private key, and derives descriptive fields from the certificate.
 * A certificate enters through the constructors (decoded, or raw PEM or DER bytes) or through
 * setCert, and each of these runs loadFromCertificate. That method fills names, serial, validity
 * and the algorithm fields, then calls setCertDecoded, which adds key size, key algorithm, key
 * usage and the authority key identifier. Qualification flags come from an IQualifyingCertificate
 * checker, either in the byte-array constructor or after a successful unLock. getCertificateType
 * combines the locked, decoded, qualified and personal flags in a fixed order, and text literals
 * are read by index from a table filled when the class loads.
 */
package pl.com.galmelix.crypto.provider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.Extension;
import org.mozilla.jss.pkix.primitive.Name;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.asn1.AuthorityKeyIdentifier;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.library.CertificateUsage;
import pl.com.galmelix.crypto.library.SupportedCertificateType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.provider.hardware.LibraryProvider;
import pl.com.galmelix.crypto.provider.interfaces.ILockedPrivateProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPrivateProvider;
import pl.com.galmelix.crypto.provider.interfaces.IQualifyingCertificate;
import pl.com.galmelix.util.ByteArrayUtil;

public class KeyCertInfo {

	/**
	 * Literal table filled once by the static initializer; every method that needs fixed text or
	 * an identifier indexes into it, so indices must stay aligned with the order in which chunks
	 * are decoded.
	 */
	private static final String[] strings;

	private String slotName;
	/**
	 * Both constructors start session and signatureKey at -1, and updateTokenInfo puts them back
	 * to -1 when asked to reset.
	 */
	private long session;
	private long signatureKey;
	private String moduleSerialNumber;
	private String tokenLabel;
	private IPrivateProvider privateProvider;
	private ILockedPrivateProvider lockedPrivateProvider;
	private IQualifyingCertificate qualifyingCertificate;
	private Name subjectName;
	private Name issuerName;

	/*
	 * The string table is kept XOR-encoded in two packs; every chunk after the
	 * first one of a pack is preceded by its length.
	 */
	static {
		final String[] decoded = new String[48];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Length of the first chunk of the current pack; later chunk lengths are read from the
		// pack itself.
		int chunkLength = 14;
		// Per-pack value combined with the position mask; the second pack switches it along with
		// the first chunk length.
		int key = 112;
		int position = -1;
		boolean lastPack = false;
		while (true) {
			// Pre-incrementing lets the first chunk start at 0 and makes every later chunk start
			// one past the length character read below. For example, with a first chunk of 14,
			// chars 0..13 are decoded, char 14 gives the next length, and the next chunk starts at
			// 15.
			position++;
			if (packed.isEmpty()) {
				break;
			}
			final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				final int mask;
				// The mask depends on the character's index within the chunk modulo 7 and is XORed
				// with the pack key, so one stored character decodes differently at different
				// positions.
				switch (index % 7) {
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 50;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 52;
					break;
				case 4:
					mask = 12;
					break;
				case 5:
					mask = 87;
					break;
				default:
					mask = 12;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Interning makes equal decoded strings share one instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			// Characters remain, so the one at the current position is the length of the next
			// chunk.
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			// The first time a pack runs out, the state is reset for the second pack; the second
			// time, decoding stops.
			if (lastPack) {
				break;
			}
			lastPack = true;
			packed = "";
			packedLength = "".length();
			chunkLength = 12;
			key = 86;
			position = -1;
		}
		strings = decoded;
	}

	/**
	 * Checks run in priority order: a locked entry reports LOCKED even if it has a certificate,
	 * and no decoded certificate gives NON_DETERMINED. After that, qualified wins over personal,
	 * and personal wins over qualified-non-confirmed; a null qualified value counts as not
	 * qualified.
	 */
	public SupportedCertificateType getCertificateType() {
		if (isLocked()) {
			return SupportedCertificateType.LOCKED;
		}

		if (getCertDecoded() == null) {
			return SupportedCertificateType.NON_DETERMINED;
		}

		if (isQualified()) {
			return SupportedCertificateType.QUALIFIED;
		}

		if (isPolishPersonal()) {
			return SupportedCertificateType.NONQUALIFIED_OSOBISTY;
		}

		if (isQualifiedNonDetermined()) {
			return SupportedCertificateType.QUALIFIED_NON_CONFIRMED;
		}
		return SupportedCertificateType.NONQUALIFIED;
	}

	public String getCertOrigin() {
		return certOrigin;
	}

	public void setCertOrigin(final String certOrigin) {
		this.certOrigin = certOrigin;
	}

	/**
	 * The CAPI fields are only stored and returned here; nothing else in this class reads them.
	 */
	private String capiProviderName;
	private String capiContainerName;
	public int getCapiImpType() {
		return capiImpType;
	}

	public void setCapiImpType(final int capiImpType) {
		this.capiImpType = capiImpType;
	}

	public String getCapiProviderName() {
		return capiProviderName;
	}

	public void setCapiProviderName(final String capiProviderName) {
		this.capiProviderName = capiProviderName;
	}

	public String getCapiContainerName() {
		return capiContainerName;
	}

	public void setCapiContainerName(final String capiContainerName) {
		this.capiContainerName = capiContainerName;
	}

	public int getCapiProviderType() {
		return capiProviderType;
	}

	public void setCapiProviderType(final int capiProviderType) {
		this.capiProviderType = capiProviderType;
	}

	public int getCapiKeySpec() {
		return capiKeySpec;
	}

	public void setCapiKeySpec(final int capiKeySpec) {
		this.capiKeySpec = capiKeySpec;
	}

	private int capiProviderType;
	private int capiKeySpec;
	private int capiImpType;
	private String certOrigin;

	public Name getSubjectName() {
		return subjectName;
	}

	public Name getIssuerName() {
		return issuerName;
	}

	public String getBasicIssuer() {
		return basicIssuer;
	}

	public void setBasicIssuer(final String basicIssuer) {
		this.basicIssuer = basicIssuer;
	}

	public String getSerial() {
		return serial;
	}

	public String getSerialHex() {
		// serial holds the decimal form written by loadFromCertificate, and this renders it in
		// lowercase hex without leading zeros, so "255" becomes "ff". The default empty serial
		// makes the BigInteger constructor throw NumberFormatException.
		final java.math.BigInteger bi = new java.math.BigInteger(serial);
		return bi.toString(16);
	}

	public void setSerial(final String serial) {
		this.serial = serial;
	}

	public String getBasicSubject() {
		return basicSubject;
	}

	public void setBasicSubject(final String basicSubject) {
		this.basicSubject = basicSubject;
	}

	public Date getValidityNotAfter() {
		return validityNotAfter;
	}

	public void setValidityNotAfter(final Date validityNotAfter) {
		this.validityNotAfter = validityNotAfter;
	}

	public Date getValidityNotBefore() {
		return validityNotBefore;
	}

	public void setValidityNotBefore(final Date validityNotBefore) {
		this.validityNotBefore = validityNotBefore;
	}

	public IPrivateProvider getPrivateProvider() {
		return privateProvider;
	}

	public void setPrivateProvider(final IPrivateProvider privateProvider) {
		this.privateProvider = privateProvider;
	}

	public void setLockedPrivateProvider(final ILockedPrivateProvider lockedPrivateProvider) {
		this.lockedPrivateProvider = lockedPrivateProvider;
	}

	public boolean hasLockedPrivateprovider() {
		// Only whether a locked provider was attached; unLock calls it only in that case.
		if (lockedPrivateProvider != null) {
			return true;
		}
		return false;
	}

	public String getSlotName() {
		return slotName;
	}

	public void setSlotName(final String slotName) {
		this.slotName = slotName;
	}

	public long getSignatureKey() {
		return signatureKey;
	}

	public void setSignatureKey(final long signatureKey) {
		this.signatureKey = signatureKey;
	}

	public long getSession() {
		return session;
	}

	public void setSession(final long session) {
		this.session = session;
	}

	public byte[] getCert() {
		return certBytes;
	}

	public void setCert(final byte[] cert) throws InvalidBERException {

		// PEM input is converted to DER first, so certBytes always holds DER. The decode then
		// refreshes every derived field, and it throws InvalidBERException if the bytes are not a
		// valid certificate.
		this.certBytes = KeyCertInfo.decodePemBody(cert);
		final Certificate c = (Certificate) ASN1Utils.decode(Certificate.getTemplate(), certBytes);
		loadFromCertificate(c);
	}

	public byte[] getCertID() {
		return certIdBytes;
	}

	public void setCertID(final byte[] certID) {
		this.certIdBytes = certID;
	}

	private byte[] certBytes = null;

	private byte[] certIdBytes = null;

	public long getSlotID() {
		return slotID;
	}

	public void setSlotID(final long slotID) {
		this.slotID = slotID;
	}

	private long slotID = 0;

	public Certificate getCertDecoded() {
		return certDecoded;
	}

	public void setCertDecoded(final Certificate certDecoded) {
		// The certificate is stored before the try, so it is kept even if a later step fails. Any
		// exception is printed and swallowed, and the remaining steps are then skipped: a key-size
		// failure, for example, leaves key algorithm, key usage and authority key id at their
		// previous values.
		this.certDecoded = certDecoded;
		try {

			final PublicProvider pp = new PublicProvider();
			final java.security.PublicKey pk = pp.toPublicKey(certDecoded.getInfo().getSubjectPublicKeyInfo());
			String algName = pk.getAlgorithm();
			// Only a matching algorithm has its size computed, by reading the key as an RSA spec
			// and taking the modulus bit length (a 2048-bit modulus gives 2048). Other algorithms
			// keep the previous keySize, which is 0 after construction.
			if (algName.equals(strings[22])) {
				algName = strings[30];
				final java.security.spec.RSAPublicKeySpec spec = java.security.KeyFactory.getInstance(algName).getKeySpec(pk, java.security.spec.RSAPublicKeySpec.class);
				final java.math.BigInteger bi = spec.getModulus();
				keySize = bi.bitLength();
			}

			keyAlgorithm = certDecoded.getInfo().getSubjectPublicKeyInfo().getAlgorithm();

			loadKeyUsage(certDecoded);

			loadAuthorityKeyId(certDecoded);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	private Certificate certDecoded;

	private String basicIssuer;

	private String basicSubject;

	private String serial;

	private Date validityNotBefore, validityNotAfter;

	public Boolean getQualified() {
		return qualified;
	}

	public void setQualified(final Boolean qualified) {
		this.qualified = qualified;
	}

	public boolean isQualified() {
		// qualified is three-state: null means not yet determined. In that state both isQualified
		// and isNonQualified return false.
		if (getQualified() == null) {
			return false;
		} else if (getQualified()) {
			return true;
		}
		return false;
	}

	public boolean isNonQualified() {
		if (getQualified() == null) {
			return false;
		} else if (getQualified() == false) {
			return true;
		}
		return false;
	}

	public boolean isPolishPersonal() {
		return polishPersonal;
	}

	public void setPolishPersonal(final boolean polishPersonal) {
		this.polishPersonal = polishPersonal;
	}

	public boolean isQualifiedNonDetermined() {
		return qualifiedNonDetermined;
	}

	public void setQualifiedNonDetermined(final boolean qualifiedNonDetermined) {
		this.qualifiedNonDetermined = qualifiedNonDetermined;
	}

	private String extendedIssuer;
	private String extendedSubject;
	private Boolean qualified;
	private boolean qualifiedNonDetermined;
	private boolean polishPersonal;
	private boolean locked;
	private boolean keyEncipherment;
	private String commonName;
	private String organizationName;

	public KeyCertInfo() {
		// Leaves the entry without a certificate; setCert or setCertDecoded must be called before
		// certificate-derived getters return real data. Certificate usage defaults to SIGNATURES.
		slotName = null;
		session = -1;
		signatureKey = -1;

		moduleSerialNumber = "";
		tokenLabel = null;

		certBytes = null;
		certIdBytes = null;
		commonName = "";
		organizationName = "";
		keySize = 0;
		keyAlgorithm = "";
		authorityKeyIdentifier = "";
		lockedPrivateProvider = null;
		slotID = 0;
		certDecoded = null;
		qualifyingCertificate = null;

		basicIssuer = "";
		basicSubject = "";
		serial = "";
		validityNotBefore = null;
		validityNotAfter = null;

		extendedIssuer = null;
		extendedSubject = null;
		qualified = null;
		qualifiedNonDetermined = false;
		polishPersonal = false;
		locked = false;
		keyEncipherment = false;
		subjectName = null;
		issuerName = null;
		keyUsages = null;
		keyUsageIds = new ArrayList<Integer>();
		signatureAlgorithm = null;
		certUsage = CertificateUsage.SIGNATURES;
		qulifiedSecureDevice = false;
		forSignature = false;
		forEnciperent = false;
	}

	private static byte[] decodePemBody(final byte[] cert) {
		// The bytes are turned into a String with the platform charset only to look for the text
		// marker. When it is absent, the input is returned unchanged and treated as DER.
		final String certStr = new String(cert);
		int idx = -1;
		idx = certStr.indexOf(strings[33]);
		if (idx < 0) {
			return cert;
		}
		// replaceFirst and replaceAll treat the table entries as regular expressions. Two patterns
		// are removed once each and the third wherever it occurs; the remaining text is trimmed
		// and base64-decoded.
		String base64Part = certStr.replaceFirst(strings[15], "");
		base64Part = base64Part.replaceFirst(strings[47], "");
		base64Part = base64Part.replaceAll(strings[9], "");
		base64Part = base64Part.trim();
		byte[] bytes = null;
		bytes = pl.com.galmelix.util.base64.Base64Helper.decode(base64Part);
		return bytes;
	}

	public static boolean checkCertKeyEncipherment(final Certificate certDecoded) throws InvalidBERException {
		// Looks up the extension under a table OID and tests bit index 2 of its bit string. A
		// missing extension, or a bit string of two bits or fewer, gives false; bits
		// {true,false,true} give true.
		boolean r = false;

		final Extension extension = certDecoded.getInfo().getExtension(new OBJECT_IDENTIFIER(strings[1]));
		BIT_STRING keyUsage = null;
		if (extension == null) {
			r = false;
			return r;
		}

		// The extension value is an OCTET STRING wrapping DER, so its inner bytes are decoded as
		// the BIT_STRING.
		keyUsage = (BIT_STRING) ASN1Util.decode(BIT_STRING.getTemplate(), extension.getValue().toByteArray());

		final boolean[] bits = keyUsage.toBooleanArray();
		if (bits.length <= 2) {
			return false;
		} else if (!bits[2]) {
			return false;
		} else {
			return true;
		}
	}

	public KeyCertInfo(final byte[] cert, final IQualifyingCertificate qc) throws Exception {
		// The qc checker is used only here and is not stored, so unLock will not re-check
		// qualification unless SetIQualifyingCertificate is called. A failing qualification check
		// is ignored and leaves qualified null, while an exception from the personal check leaves
		// the try-free call and escapes the constructor.
		this((Certificate) ASN1Utils.decode(Certificate.getTemplate(), decodePemBody(cert)));
		try {
			setQualified(new Boolean(qc.isQualifyingCertificicate(this)));
		} catch (final Exception ex) {
		}
		setPolishPersonal(qc.isPolishPersonalCertificicate(this));
	}

	public KeyCertInfo(final Certificate cert) throws InvalidBERException {
		// Same defaults as the no-argument constructor. The certificate is then re-encoded so
		// getCert and the hash in toXMLString have DER bytes even though no raw bytes were given.
		slotName = null;
		session = -1;
		signatureKey = -1;

		moduleSerialNumber = "";
		tokenLabel = null;

		certBytes = null;
		certIdBytes = null;
		commonName = "";
		organizationName = "";
		keySize = 0;
		keyAlgorithm = "";
		authorityKeyIdentifier = "";
		lockedPrivateProvider = null;
		slotID = 0;
		certDecoded = null;
		qualifyingCertificate = null;

		basicIssuer = "";
		basicSubject = "";
		serial = "";
		validityNotBefore = null;
		validityNotAfter = null;

		extendedIssuer = null;
		extendedSubject = null;
		qualified = null;
		qualifiedNonDetermined = false;
		polishPersonal = false;
		locked = false;
		keyEncipherment = false;
		subjectName = null;
		issuerName = null;
		keyUsages = null;
		keyUsageIds = new ArrayList<Integer>();
		signatureAlgorithm = null;
		certUsage = CertificateUsage.SIGNATURES;
		qulifiedSecureDevice = false;
		forSignature = false;
		forEnciperent = false;
		certBytes = ASN1Utils.encode(cert);
		loadFromCertificate(cert);
	}

	private void loadFromCertificate(final Certificate cert) throws InvalidBERException {
		// Plain RFC 2253 names are always set; the extended interpretations below may fail
		// silently. On a fresh entry such a failure leaves them null, and equals then falls back
		// to slot-name comparison.
		basicIssuer = cert.getInfo().getIssuer().getRFC2253();
		basicSubject = cert.getInfo().getSubject().getRFC2253();
		subjectName = cert.getInfo().getSubject();
		issuerName = cert.getInfo().getIssuer();
		try {
			final Name extendedIssuerName = cert.getInfo().getIssuer();
			extendedIssuer = extendedIssuerName.getExtendedInterpretedRFC2253();

			final Name extendedSubjectName = cert.getInfo().getSubject();
			extendedSubject = extendedSubjectName.getExtendedInterpretedRFC2253();

		} catch (final Exception ex) {
		}

		serial = cert.getInfo().getSerialNumber().toString();

		validityNotAfter = cert.getInfo().getNotAfter();

		validityNotBefore = cert.getInfo().getNotBefore();

		// Computed independently of loadKeyUsage, which reads the same bit into forEnciperent
		// later in setCertDecoded.
		setKeyEncipherment(checkCertKeyEncipherment(cert));

		final Name sn = cert.getInfo().getSubject();
		commonName = sn.getCommonName();
		organizationName = sn.getOrganizationName();

		final SupportedSignatureAlgorithm algId = SupportedSignatureAlgorithm.fromAlgorithmIdentifier(cert.getAlgId());
		// An algorithm not known to SupportedSignatureAlgorithm leaves signatureAlgorithm null.
		signatureAlgorithm = algId == null ? null : algId.toString();
		certUsage = ASN1Utils.getCertificateUsage(cert);
		qulifiedSecureDevice = ASN1Utils.isQualifiedSecureDevice(cert);
		// Runs last, so the key-derived fields and the non-null certDecoded that
		// getCertificateType relies on are set only after the fields above.
		setCertDecoded(cert);
	}

	public String getExtendedIssuer() {
		return extendedIssuer;
	}

	public void setExtendedIssuer(final String extendedIssuer) {
		this.extendedIssuer = extendedIssuer;
	}

	public String getExtendedSubject() {
		return extendedSubject;
	}

	public void setExtendedSubject(final String extendedSubject) {
		this.extendedSubject = extendedSubject;
	}

	public String getModuleSerialNumber() {
		return moduleSerialNumber;
	}

	public void setModuleSerialNumber(final String moduleSerialNumber) {
		this.moduleSerialNumber = moduleSerialNumber;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(final boolean locked) {
		this.locked = locked;
	}

	public boolean unLock(final char[] pass) {

		if (lockedPrivateProvider != null) {
			final boolean lock = lockedPrivateProvider.unlock(pass, this);
			if (lock) {
				if (qualifyingCertificate != null) {
					try {
						setQualified(new Boolean(qualifyingCertificate.isQualifyingCertificicate(this)));
					} catch (final Exception ex) {
						ex.printStackTrace();
						setQualified(null);
					}
					setPolishPersonal(qualifyingCertificate.isPolishPersonalCertificicate(this));
				}
			} else {
				locked = true;
				return false;
			}
		}
		locked = false;
		return true;
	}

	public void SetIQualifyingCertificate(final IQualifyingCertificate qualifyingCertificate) {
		this.qualifyingCertificate = qualifyingCertificate;
	}

	public String toXMLString() {
		// Builds the text by alternating fixed table fragments with field values. The dates use
		// Date.toString, and a null qualified appears as "null".
		final StringBuilder sb = new StringBuilder();
		sb.append(strings[7]);
		sb.append(strings[38]);
		sb.append(this.extendedSubject);
		sb.append(strings[6]);

		sb.append(strings[21]);
		sb.append(this.extendedIssuer);
		sb.append(strings[43]);
		sb.append(strings[32]);
		sb.append(this.serial);
		sb.append(strings[16]);
		sb.append(strings[17]);
		sb.append(this.validityNotBefore);
		sb.append(strings[37]);
		sb.append(strings[24]);
		sb.append(this.validityNotAfter);
		sb.append(strings[44]);
		sb.append(strings[5]);

		try {
			final PublicProvider p = new PublicProvider();
			// The SHA-1 digest of the DER bytes is written as hex; a ProviderException writes a
			// fixed fragment instead.
			final byte[] b = p.hashMessage(certBytes, SupportedDigestAlgorithm.SHA1);
			sb.append(CommonUtils.binToHex(b));
		} catch (final ProviderException ex) {
			sb.append(strings[8]);
		}
		sb.append(strings[34]);

		sb.append(strings[13]);
		sb.append(this.qualified);
		sb.append(strings[14]);
		sb.append(strings[35]);
		try {
			// Any failure encoding the bytes to base64 is replaced by a fixed fragment, so the
			// method itself does not throw for this part.
			final String cert = CommonUtils.binToB64(this.certBytes);
			sb.append(cert);
		} catch (final Exception ex) {
			sb.append(strings[2]);
		}
		sb.append(strings[31]);

		sb.append(strings[0]);
		return sb.toString();
	}

	private String authorityKeyIdentifier;

	private void loadAuthorityKeyId(final Certificate cert) throws InvalidBERException {
		// Leaves authorityKeyIdentifier untouched when the extension or its keyIdentifier field is
		// absent, so a freshly built entry keeps "". Otherwise the identifier bytes are stored as
		// hex.
		final Extension aki = cert.getInfo().getExtension(new OBJECT_IDENTIFIER(strings[40]));
		if (aki == null) {
			return;
		}
		final AuthorityKeyIdentifier authorityKeyId = (AuthorityKeyIdentifier) ASN1Util.decode(AuthorityKeyIdentifier.getTemplate(), aki.getValue().toByteArray());
		final OCTET_STRING kid = authorityKeyId.getKeyIdentifier();
		if (kid == null) {
			return;
		}
		authorityKeyIdentifier = ByteArrayUtil.toHexString(authorityKeyId.getKeyIdentifier().toByteArray());
	}

	public void setKeyEncipherment(final boolean keyEncipherment) {
		this.keyEncipherment = keyEncipherment;
	}

	public boolean isKeyEncipherment() {
		return keyEncipherment;
	}

	private List<String> keyUsages;
	private List<Integer> keyUsageIds;
	private String signatureAlgorithm;
	private CertificateUsage certUsage;
	private boolean qulifiedSecureDevice;
	public String getKeyUsage() {

		// keyUsages is null until a certificate has been loaded, which gives "". Otherwise the
		// list's "[a, b]" form loses its brackets and is trimmed to "a, b".
		if (keyUsages == null) {
			return "";
		}
		final String usages = keyUsages.toString();
		return usages.replace('[', ' ').replace(']', ' ').trim();
	}

	private void loadKeyUsage(final Certificate cert) throws InvalidBERException {
		// Both lists are reset on every load, but forSignature and forEnciperent are only ever set
		// true here, never cleared. Each set bit 0..8 adds its label and its index; bits past 8
		// are ignored.
		keyUsages = new ArrayList<String>();
		keyUsageIds.clear();
		final Extension extension = cert.getInfo().getExtension(new OBJECT_IDENTIFIER(strings[29]));
		if (extension == null) {
			return;
		}

		final BIT_STRING keyUsage = (BIT_STRING) ASN1Util.decode(BIT_STRING.getTemplate(), extension.getValue().toByteArray());

		final boolean[] bits = keyUsage.toBooleanArray();
		// Bits 0, 1, 5 and 6 mark the key for signing, and bits 2, 3, 4, 7 and 8 mark it for
		// encipherment. For example, bits {true,false,true} give ids [0, 2] and set both flags.
		if (bits.length > 0) {
			if (bits[0]) {
				keyUsages.add(strings[3]);
				keyUsageIds.add(0);
				setForSignature(true);
			}
		}
		if (bits.length > 1) {
			if (bits[1]) {
				keyUsages.add(strings[25]);
				keyUsageIds.add(1);
				setForSignature(true);
			}
		}
		if (bits.length > 2) {
			if (bits[2]) {
				keyUsages.add(strings[4]);
				keyUsageIds.add(2);
				setForEnciperent(true);
			}
		}
		if (bits.length > 3) {
			if (bits[3]) {
				keyUsages.add(strings[45]);
				keyUsageIds.add(3);
				setForEnciperent(true);
			}
		}
		if (bits.length > 4) {
			if (bits[4]) {
				keyUsages.add(strings[36]);
				keyUsageIds.add(4);
				setForEnciperent(true);
			}
		}
		if (bits.length > 5) {
			if (bits[5]) {
				keyUsages.add(strings[10]);
				keyUsageIds.add(5);
				setForSignature(true);
			}
		}
		if (bits.length > 6) {
			if (bits[6]) {
				keyUsages.add(strings[18]);
				keyUsageIds.add(6);
				setForSignature(true);
			}
		}
		if (bits.length > 7) {
			if (bits[7]) {
				keyUsages.add(strings[39]);
				keyUsageIds.add(7);
				setForEnciperent(true);
			}
		}
		if (bits.length > 8) {
			if (bits[8]) {
				keyUsages.add(strings[46]);
				keyUsageIds.add(8);
				setForEnciperent(true);
			}
		}
	}

	public boolean hasKeyUsageId(final Integer id) {
		// Uses Integer equality on the stored bit indices, so hasKeyUsageId(2) is true only when
		// bit 2 was set in the loaded certificate.
		return keyUsageIds.contains(id);
	}

	private int keySize;
	private String keyAlgorithm;

	public int getKeySize() {
		return keySize;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public String getAuthorityKeyIdentifier() {
		return authorityKeyIdentifier;
	}

	public String getUniqueId() {
		// Joins the authority key identifier hex and the decimal serial with table separators.
		// Without an authority key id the middle part is empty, and only the serial tells entries
		// apart.
		return new StringBuilder().append(strings[26]).append(authorityKeyIdentifier).append(strings[11]).append(serial).toString();
	}

	/*
	 * keep certificate and private provider
	 */
	public void updateTokenInfo(final KeyCertInfo sharedKeyCertInfo, final boolean resetSession) {
		// Copies only the token location (cert id, slot id, slot name, module serial) from the
		// shared entry; the certificate and providers stay as they are. With resetSession, the
		// session and key handles go back to -1, as in the constructors.
		this.setCertID(sharedKeyCertInfo.getCertID());
		this.setSlotID(sharedKeyCertInfo.getSlotID());
		this.setSlotName(sharedKeyCertInfo.getSlotName());

		this.setModuleSerialNumber(sharedKeyCertInfo.getModuleSerialNumber());
		if (!resetSession) {
			return;
		}
		this.setSession(-1);
		this.setSignatureKey(-1);
	}

	public String getCommonName() {
		return commonName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public String toDumpString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(strings[27]);

		sb.append(strings[41] + slotName);
		sb.append(strings[19] + slotID);

		// A missing cert id prints as "null" rather than hex.
		sb.append(strings[23] + (certIdBytes == null ? null : CommonUtils.binToHex(certIdBytes)));

		sb.append(strings[42] + basicSubject);
		sb.append(strings[28] + basicIssuer);

		return sb.toString();
	}

	public CertificateUsage getCertUsage() {
		return certUsage;
	}

	public void setCertUsage(final CertificateUsage certUsage) {
		this.certUsage = certUsage;
	}

	public boolean isQulifiedSecureDevice() {
		return qulifiedSecureDevice;
	}

	public void setQulifiedSecureDevice(final boolean qulifiedSecureDevice) {
		this.qulifiedSecureDevice = qulifiedSecureDevice;
	}

	@Override
	public boolean equals(final Object obj) {
		// Entries with equal extended subject, extended issuer and hex serial are equal. Failing
		// that, only two entries that both lack an extended subject can match, by equal non-null
		// slot names.
		if (!(obj instanceof KeyCertInfo)) {
			return false;
		}
		final KeyCertInfo compare = (KeyCertInfo) obj;
		if (getExtendedSubject() != null && compare.getExtendedSubject() != null && getExtendedSubject().equals(compare.getExtendedSubject())) {
			if (getExtendedIssuer().equals(compare.getExtendedIssuer())) {
				if (getSerialHex().equals(compare.getSerialHex())) {
					return true;
				}
			}
		}
		// slot names are compared only for entries without a certificate subject
		if (getExtendedSubject() != null || compare.getExtendedSubject() != null || getSlotName() == null) {
			return false;
		}

		return getSlotName().equals(compare.getSlotName());
	}

	public boolean isForSignature() {
		return forSignature;
	}

	public void setForSignature(final boolean forSignature) {
		this.forSignature = forSignature;
	}

	private boolean forSignature;

	public boolean isForEnciperent() {
		return forEnciperent;
	}

	public void setForEnciperent(final boolean forEnciperent) {
		this.forEnciperent = forEnciperent;
	}

	private boolean forEnciperent;

	public void closeThreadSession() {
		// Only a LibraryProvider has per-thread sessions. The session closed is the calling
		// thread's, so this must run on the thread that used it; errors are printed, not thrown.
		if (privateProvider != null) {
			if (privateProvider instanceof LibraryProvider) {
				try {
					System.out.println(strings[12] + Thread.currentThread().toString() + " " + new Date().toString() + strings[20] + privateProvider.getLibraryName());
					((LibraryProvider) privateProvider).closeThreadSession(Thread.currentThread().getId());
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void setCloseSessionMode(final boolean mode) {
		// No provider means no session mode to set, so the call does nothing.
		if (privateProvider == null) {
			return;
		}
		privateProvider.setCloseSessionMode(mode);

	}
}
