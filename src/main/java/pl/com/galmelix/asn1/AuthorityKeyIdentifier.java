/*
 * Holds the three optional fields of an authority key identifier, each under an implicit context
 * tag. The shared template decodes them into a new instance, and encode writes back only the
 * fields that are set. A value that is decoded and then encoded keeps absent fields absent.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.SequenceTemplate;

/**
 * The authority key identifier extension (RFC 5280): the [0] key identifier,
 * [1] issuer names and [2] serial number of the issuer's certificate, each optional.
 */
public class AuthorityKeyIdentifier implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return TAG.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(TAG, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			// The field list is rebuilt on every decode call, so the shared template holds no
			// state between calls.
			SequenceTemplate fields = new SequenceTemplate();
			fields.addOptionalElement(new Tag(0L), OCTET_STRING.getTemplate());
			// The issuer names are decoded as a sequence, each name through GeneralNameEntry's
			// template.
			fields.addOptionalElement(new Tag(1L), new SequenceOfTemplate(GeneralNameEntry.getTemplate()));
			fields.addOptionalElement(new Tag(2L), INTEGER.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			// An optional field that is absent comes back from elementAt as null, so the matching
			// field of the result is null.
			return new AuthorityKeyIdentifier((OCTET_STRING) seq.elementAt(0), (SEQUENCE) seq.elementAt(1), (INTEGER) seq.elementAt(2));
		}
	};

	private final OCTET_STRING keyIdentifier;
	private final SEQUENCE authorityCertIssuer;
	private final INTEGER authorityCertSerialNumber;

	public AuthorityKeyIdentifier(OCTET_STRING keyIdentifier, SEQUENCE authorityCertIssuer,
			INTEGER authorityCertSerialNumber) {
		this.keyIdentifier = keyIdentifier;
		this.authorityCertIssuer = authorityCertIssuer;
		this.authorityCertSerialNumber = authorityCertSerialNumber;
	}

	/** The key identifier, or null. */
	public OCTET_STRING getKeyIdentifier() {
		return keyIdentifier;
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		// Fields that are null are left out entirely, not encoded as empty values, and each one
		// that is set gets back its implicit tag from 0 to 2.
		if (keyIdentifier != null) {
			seq.addElement(new Tag(0L), keyIdentifier);
		}
		if (authorityCertIssuer != null) {
			seq.addElement(new Tag(1L), authorityCertIssuer);
		}
		if (authorityCertSerialNumber != null) {
			seq.addElement(new Tag(2L), authorityCertSerialNumber);
		}
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
