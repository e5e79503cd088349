/*
 * Holds a certificate issuer's GeneralNames, serial number and optional issuer unique id, and
 * converts them to and from a DER SEQUENCE. Decoding goes through TEMPLATE, which reads the issuer
 * names one element at a time with the GeneralNameEntry template. Encoding builds the same
 * SEQUENCE from the fields, so a decoded value written back keeps its layout.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.SequenceTemplate;

/**
 * The issuer names and serial number of a certificate (IssuerSerial of RFC 5035
 * and RFC 5755), with the issuer's optional unique id.
 */
public class CertIssuerSerial implements ASN1Value {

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
			// The field order here must match encode: the names, then the serial, then the unique
			// id, which may be missing.
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(new SequenceOfTemplate(GeneralNameEntry.getTemplate()));
			fields.addElement(INTEGER.getTemplate());
			fields.addOptionalElement(BIT_STRING.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			// When the unique id is absent, the third element is null, so the cast yields null and
			// encode later leaves it out.
			return new CertIssuerSerial((SEQUENCE) seq.elementAt(0), (INTEGER) seq.elementAt(1), (BIT_STRING) seq.elementAt(2));
		}
	};

	private final SEQUENCE issuer;
	private final INTEGER serial;
	private final BIT_STRING issuerUid;

	/** @param issuer the GeneralNames of the issuer */
	public CertIssuerSerial(SEQUENCE issuer, INTEGER serial) {
		this(issuer, serial, null);
	}

	public CertIssuerSerial(SEQUENCE issuer, INTEGER serial, BIT_STRING issuerUid) {
		this.issuer = issuer;
		this.serial = serial;
		this.issuerUid = issuerUid;
	}

	public SEQUENCE getIssuer() {
		return issuer;
	}

	public INTEGER getSerial() {
		return serial;
	}

	public BIT_STRING getIssuerUid() {
		return issuerUid;
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(getTag(), ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(issuer);
		seq.addElement(serial);
		// The optional id is written only when present, so a value built with the two-argument
		// constructor encodes as a two-element SEQUENCE.
		if (issuerUid != null) {
			seq.addElement(issuerUid);
		}
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
