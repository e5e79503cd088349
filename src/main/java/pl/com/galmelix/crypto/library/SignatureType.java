package pl.com.galmelix.crypto.library;

/**
 * Signature formats and their levels. A level above another of the same format adds to it
 * (a time stamp, validation data, an archive time stamp).
 */
public enum SignatureType {

	/**
	 * Levels run 0 to 3 as the class comment lists them and are only compared within one format.
	 */
	XAdES_BES(Format.XADES, 0),
	XAdES_T(Format.XADES, 1),
	XAdES_C(Format.XADES, 2),
	XAdES_A(Format.XADES, 3),
	/**
	 * ENVELOPED makes isXAdES false and isEnveloped true for these, while isParentThan still
	 * orders them with plain XAdES.
	 */
	EPO_XAdES_BES(Format.XADES, 0, Flag.ENVELOPED),
	EPO_XAdES_T(Format.XADES, 1, Flag.ENVELOPED),
	EPO_XAdES_C(Format.XADES, 2, Flag.ENVELOPED),
	EPO_XAdES_A(Format.XADES, 3, Flag.ENVELOPED),
	XMLDSIG(Format.XMLDSIG, 0),
	XMLDSIG_ENVELOPED(Format.XMLDSIG, 0, Flag.ENVELOPED),
	/**
	 * ASiC types share the format of the plain ones, so ASIC_S_XAdES_T.isParentThan(XAdES_BES) is
	 * true, though isXAdES is false.
	 */
	ASIC_S_XAdES(Format.XADES, 0, Flag.ASIC),
	ASIC_S_XAdES_T(Format.XADES, 1, Flag.ASIC),
	ASIC_S_CAdES(Format.CADES, 0, Flag.ASIC),
	ASIC_S_CAdES_T(Format.CADES, 1, Flag.ASIC),
	PKCS7(Format.CADES, 0),
	PKCS7_T(Format.CADES, 1),
	/**
	 * Same format and level as PKCS7_T, so isParentThan never orders the two.
	 */
	CAdES_T(Format.CADES, 1),
	PKCS7_C(Format.CADES, 2),
	PKCS7_A(Format.CADES, 3),
	/**
	 * Level 1, so hasTimestamp is true for a bare time stamp.
	 */
	TIMESTAMP_P7(Format.TIMESTAMP, 1),
	SMIME(Format.SMIME, 0),
	SMIME_T(Format.SMIME, 1),
	PAdES(Format.PADES, 0),
	PAdES_T(Format.PADES, 1),
	PAdES_LTV(Format.PADES, 2),
	ELS(Format.ELS, 0),
	ELD(Format.ELD, 0),
	ELN(Format.ELN, 0),
	RSA(Format.RSA, 0),
	/**
	 * The SHA256 flag makes isRSASignature false and isRSASHA256 true.
	 */
	RSA_SHA256(Format.RSA, 0, Flag.SHA256),
	CERBER(Format.CERBER, 0),
	UNDETERMINED(Format.UNDETERMINED, 0);

	private enum Format {
		XADES, XMLDSIG, CADES, TIMESTAMP, SMIME, PADES, ELS, ELD, ELN, RSA, CERBER, UNDETERMINED
	}

	private enum Flag {
		NONE, ENVELOPED, ASIC, SHA256
	}

	private final Format format;
	private final int level;
	private final Flag flag;

	private SignatureType(Format format, int level) {
		this(format, level, Flag.NONE);
	}

	private SignatureType(Format format, int level, Flag flag) {
		this.format = format;
		this.level = level;
		this.flag = flag;
	}

	/** XAdES signature kept in a file of its own (enveloping or detached). */
	public boolean isXAdES() {
		return format == Format.XADES && flag == Flag.NONE;
	}

	public boolean isXMLDSIG() {
		return format == Format.XMLDSIG;
	}

	/** The signature is put inside the signed XML document. */
	public boolean isEnveloped() {
		return flag == Flag.ENVELOPED;
	}

	public boolean isASIC() {
		return flag == Flag.ASIC;
	}

	public boolean isASICSXAdES() {
		return flag == Flag.ASIC && format == Format.XADES;
	}

	public boolean isASICSCAdES() {
		return flag == Flag.ASIC && format == Format.CADES;
	}

	/** PKCS#7 / CAdES signature in a file of its own. */
	public boolean isPKCS7() {
		return format == Format.CADES && flag == Flag.NONE;
	}

	public boolean isPADES() {
		return format == Format.PADES;
	}

	public boolean isSMIME() {
		return format == Format.SMIME;
	}

	public boolean isELS() {
		return format == Format.ELS;
	}

	public boolean isELD() {
		return format == Format.ELD;
	}

	public boolean isELN() {
		return format == Format.ELN;
	}

	public boolean isRSASignature() {
		return format == Format.RSA && flag != Flag.SHA256;
	}

	public boolean isRSASHA256() {
		return format == Format.RSA && flag == Flag.SHA256;
	}

	public boolean isCERBER() {
		return format == Format.CERBER;
	}

	public boolean isUndetermined() {
		return format == Format.UNDETERMINED;
	}

	/** The signature carries (or is) a time stamp. */
	public boolean hasTimestamp() {
		// True for every level above 0, including the C and A levels.
		return level > 0;
	}

	/**
	 * @return true when this type is a higher level of the same format as the other type
	 */
	public boolean isParentThan(SignatureType other) {
		// Example: XAdES_A over XAdES_T is true (3 > 1); PKCS7_T over XAdES_BES is false, as the
		// formats differ.
		return other != null && format == other.format && level > other.level;
	}
}
