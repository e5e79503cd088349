/*
 * Wraps a CRL as its exact byte encoding together with a BouncyCastle CertificateList parsed from
 * those bytes. The parsed form answers the issuer and update-time queries, while encoding writes
 * the stored bytes unchanged, so the CRL's signed content is never re-encoded. Decoding through
 * TEMPLATE and direct calls to parse both end in the same constructor.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Time;
import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkix.primitive.Name;

/**
 * An X.509 CRL (CertificateList, RFC 5280), written back with its original
 * encoding; BouncyCastle parses it.
 */
public class CertificateRevocationList implements ASN1Value {

	public static final Tag TAG = Tag.SEQUENCE;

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
			// The contents are wrapped again under the plain SEQUENCE tag before parsing. A CRL
			// read under an implicit tag is therefore still handed to BouncyCastle as an ordinary
			// CertificateList and stored in that form.
			ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
			return parse(ASN1Util.tlv(TAG, true, header.getContents()));
		}
	};

	private final byte[] encoded;
	private final CertificateList crl;

	private CertificateRevocationList(byte[] encoded, CertificateList crl) {
		this.encoded = encoded;
		this.crl = crl;
	}

	/** Reads a CRL from its DER encoding. */
	public static CertificateRevocationList parse(byte[] encoded) throws InvalidBERException {
		try {
			// The input is cloned so that a caller changing its array afterwards cannot alter the
			// bytes that encode writes. A malformed CRL surfaces from BouncyCastle as
			// IllegalArgumentException and is turned into InvalidBERException.
			return new CertificateRevocationList(encoded.clone(), CertificateList.getInstance(encoded));
		} catch (IllegalArgumentException ex) {
			throw new InvalidBERException("Not a CRL: " + ex.getMessage(), ex);
		}
	}

	public byte[] getEncoded() {
		// Returns a copy so that callers cannot change the stored encoding.
		return encoded.clone();
	}

	public Name getIssuer() {
		return new Name(crl.getIssuer());
	}

	public Date getThisUpdate() {
		return crl.getThisUpdate().getDate();
	}

	/** The next update, or null when the CRL has none. */
	public Date getNextUpdate() {
		Time next = crl.getNextUpdate();
		return next == null ? null : next.getDate();
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		// Writes the stored DER as it is, tag included.
		ostream.write(encoded);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		new ANY(encoded).encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
