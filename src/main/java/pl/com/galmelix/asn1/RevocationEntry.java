package pl.com.galmelix.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.ExplicitTemplate;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;

/**
 * One element of the revocation data of a CMS SignedData (RevocationInfoChoice,
 * RFC 5652): a CRL, or [1] other revocation info; an OCSP response (RFC 5940)
 * is read into its {@link ResponseBytes}, any other kind is kept encoded.
 */
public class RevocationEntry implements ASN1Value {

	/**
	 * This is the context tag [1] of other revocation info. A CRL comes as an untagged SEQUENCE.
	 */
	private static final Tag OTHER = new Tag(1L);

	/** The ENUMERATED tag of the OCSP response status. */
	private static final Tag ENUMERATED = new Tag(Tag.UNIVERSAL, 10);

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return CertificateRevocationList.TAG.equals(tag) || OTHER.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			ASN1Header header = ASN1Header.read(istream);
			// Reading the header consumed the element, so each branch decodes again from the full
			// encoding.
			ByteArrayInputStream element = new ByteArrayInputStream(header.getEncoded());
			if (CertificateRevocationList.TAG.equals(header.getTag())) {
				return new RevocationEntry((CertificateRevocationList) CertificateRevocationList.getTemplate().decode(element));
			}
			if (!OTHER.equals(header.getTag())) {
				throw new InvalidBERException("Not a RevocationInfoChoice: " + header.getTag());
			}
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(OBJECT_IDENTIFIER.getTemplate());
			fields.addElement(ANY.getTemplate());
			// The [1] tag is implicit, so the format-and-info SEQUENCE is read under that tag.
			SEQUENCE other = (SEQUENCE) fields.decode(OTHER, element);
			OBJECT_IDENTIFIER format = (OBJECT_IDENTIFIER) other.elementAt(0);
			ANY info = (ANY) other.elementAt(1);
			// Only the OCSP format is parsed further. Every other format is kept encoded.
			if (OidConstants.OCSP_RESPONSE_REVOCATION.equals(format.toDottedString())) {
				SequenceTemplate response = new SequenceTemplate();
				// This reads an OCSPResponse: its status is an ENUMERATED, read as an INTEGER
				// under that tag, followed by an optional explicit [0] holding the response bytes.
				response.addElement(ENUMERATED, INTEGER.getTemplate());
				response.addOptionalElement(new ExplicitTemplate(new Tag(0L), ResponseBytes.getTemplate()));
				SEQUENCE ocsp = (SEQUENCE) info.decodeWith(response);
				EXPLICIT bytes = (EXPLICIT) ocsp.elementAt(1);
				// The status value is not kept. A response with bytes is written back with status
				// 0, and one without bytes stays encoded under its format.
				if (bytes != null) {
					return new RevocationEntry((ResponseBytes) bytes.getContent());
				}
			}
			return new RevocationEntry(format, info);
		}

		/** A CHOICE is never tagged implicitly: the element is read as it is. */
		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			return decode(istream);
		}
	};

	private final CertificateRevocationList crl;
	private final ResponseBytes responseBytes;
	private final OBJECT_IDENTIFIER otherFormat;
	private final ANY otherInfo;

	public RevocationEntry(CertificateRevocationList crl) {
		this.crl = crl;
		this.responseBytes = null;
		this.otherFormat = null;
		this.otherInfo = null;
	}

	/** An OCSP response (RFC 5940) with the given response bytes; its status is successful. */
	public RevocationEntry(ResponseBytes responseBytes) {
		this.crl = null;
		this.responseBytes = responseBytes;
		// The OCSP format is set so that encode writes this entry under [1].
		this.otherFormat = new OBJECT_IDENTIFIER(OidConstants.OCSP_RESPONSE_REVOCATION);
		this.otherInfo = null;
	}

	private RevocationEntry(OBJECT_IDENTIFIER otherFormat, ANY otherInfo) {
		this.crl = null;
		this.responseBytes = null;
		this.otherFormat = otherFormat;
		this.otherInfo = otherInfo;
	}

	/** The CRL, or null for other revocation info. */
	public CertificateRevocationList getCrl() {
		return crl;
	}

	@Override
	public Tag getTag() {
		// Anything that is not a CRL is tagged [1].
		return crl != null ? crl.getTag() : OTHER;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		if (crl != null) {
			// A CRL is written untagged, with its stored bytes.
			crl.encode(ostream);
			return;
		}
		SEQUENCE other = new SEQUENCE();
		other.addElement(otherFormat);
		if (responseBytes != null) {
			SEQUENCE ocspResponse = new SEQUENCE();
			// Status 0 means successful, the only status written with response bytes.
			ocspResponse.addElement(ENUMERATED, new INTEGER(0));
			ocspResponse.addElement(new EXPLICIT(new Tag(0L), responseBytes));
			other.addElement(ocspResponse);
		} else {
			other.addElement(otherInfo);
		}
		// The SEQUENCE is written under the implicit [1] tag, matching the way decode reads it.
		other.encode(OTHER, ostream);
	}

	/** A CHOICE cannot be tagged implicitly: it is written as it is. */
	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		encode(ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
