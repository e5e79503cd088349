package pl.com.galmelix.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkix.cert.Certificate;

/**
 * One element of the certificates of a CMS SignedData (CertificateChoices, RFC
 * 5652): type 0 is an X.509 certificate; the others ([0] extended, [1] and [2]
 * attribute certificates, [3] other) are kept encoded under their tag.
 */
public class CertificateChoice implements ASN1Value {

	public static final int CERTIFICATE = 0;

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			// An untagged SEQUENCE is the plain certificate. Only context tags 0 to 3 are the
			// tagged alternatives.
			return Tag.SEQUENCE.equals(tag) || (tag.getTagClass() == Tag.CONTEXT && tag.getNum() <= 3);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			ASN1Header header = ASN1Header.read(istream);
			if (Tag.SEQUENCE.equals(header.getTag())) {
				// Reading the header consumed the element, so the certificate is decoded again
				// from its full encoding.
				Certificate cert = (Certificate) Certificate.getTemplate()
						.decode(new ByteArrayInputStream(header.getEncoded()));
				return new CertificateChoice(CERTIFICATE, cert);
			}
			if (!tagMatch(header.getTag())) {
				throw new InvalidBERException("Not a CertificateChoices: " + header.getTag());
			}
			// The type is the tag number plus one so that 0 stays free for the plain certificate.
			// For example, [2] is read as type 3. The alternative's encoding is kept whole, tag
			// included.
			return new CertificateChoice((int) header.getTag().getNum() + 1, new ANY(header.getEncoded()));
		}

		/** A CHOICE is never tagged implicitly: the element is read as it is. */
		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			return decode(istream);
		}
	};

	private final int type;
	private final ASN1Value value;

	/**
	 * @param type 0 for a certificate, else 1 + the number of the alternative's tag
	 */
	public CertificateChoice(int type, Certificate certificate) {
		// The cast selects the private constructor that stores any value.
		this(type, (ASN1Value) certificate);
	}

	private CertificateChoice(int type, ASN1Value value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	/** The certificate, or null for the other alternatives. */
	public Certificate getCertificate() {
		return value instanceof Certificate ? (Certificate) value : null;
	}

	/** The value as read: a Certificate, or the other alternative kept encoded. */
	public ASN1Value getValue() {
		return value;
	}

	@Override
	public Tag getTag() {
		// This is the inverse of the decode mapping: type 3 gives the context tag [2], and type 0
		// gives the certificate's own SEQUENCE tag.
		return type == CERTIFICATE ? Certificate.TAG : new Tag((long) (type - 1));
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		// Each alternative is written under the tag it was read with.
		value.encode(getTag(), ostream);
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
