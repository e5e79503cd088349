// Stand-in for the renamed JSS fork's Name: an X.500 distinguished name, built attribute by
// attribute or decoded, with the fork's RFC 2253 string forms. Written for this project;
// BouncyCastle's X500Name holds and encodes the name.
package org.mozilla.jss.pkix.primitive;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.util.encoders.Hex;
import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;

public class Name implements ASN1Value {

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
			ASN1Header header = ASN1Header.read(istream).expect(implicitTag);
			try {
				return new Name(X500Name.getInstance(ASN1Util.tlv(TAG, true, header.getContents())));
			} catch (IllegalArgumentException ex) {
				throw new InvalidBERException(ex.getMessage(), ex);
			}
		}
	};

	/** The keywords of RFC 2253 itself. */
	private static final String[][] RFC2253_KEYS = {
		{ "2.5.4.3", "CN" }, { "2.5.4.7", "L" }, { "2.5.4.8", "ST" }, { "2.5.4.10", "O" },
		{ "2.5.4.11", "OU" }, { "2.5.4.6", "C" }, { "2.5.4.9", "STREET" },
		{ "0.9.2342.19200300.100.1.25", "DC" }, { "0.9.2342.19200300.100.1.1", "UID" } };

	private final List<RDN> rdns = new ArrayList<>();

	public Name() {
	}

	public Name(X500Name name) {
		for (RDN rdn : name.getRDNs()) {
			rdns.add(rdn);
		}
	}

	// as in JSS, a value that the attribute's string type can't hold is a CharConversionException
	private void add(ASN1ObjectIdentifier type, String value) throws CharConversionException {
		ASN1Encodable encoded = BCStyle.INSTANCE.stringToValue(type, value);
		if (encoded instanceof ASN1PrintableString && !ASN1PrintableString.isPrintableString(((ASN1String) encoded).getString())
				|| encoded instanceof ASN1IA5String && !ASN1IA5String.isIA5String(((ASN1String) encoded).getString())) {
			throw new CharConversionException(value);
		}
		rdns.add(new RDN(type, encoded));
	}

	public void addCommonName(String value) throws CharConversionException {
		add(BCStyle.CN, value);
	}

	public void addCountryName(String value) throws CharConversionException {
		add(BCStyle.C, value);
	}

	public void addStateOrProvinceName(String value) throws CharConversionException {
		add(BCStyle.ST, value);
	}

	public void addLocalityName(String value) throws CharConversionException {
		add(BCStyle.L, value);
	}

	public void addOrganizationName(String value) throws CharConversionException {
		add(BCStyle.O, value);
	}

	public void addOrganizationalUnitName(String value) throws CharConversionException {
		add(BCStyle.OU, value);
	}

	public void addOrganizationalIdentifier(String value) throws CharConversionException {
		add(BCStyle.ORGANIZATION_IDENTIFIER, value);
	}

	public void addEmailAddress(String value) throws CharConversionException {
		add(BCStyle.EmailAddress, value);
	}

	public X500Name toX500Name() {
		return new X500Name(rdns.toArray(new RDN[0]));
	}

	public byte[] getEncoded() {
		try {
			return toX500Name().getEncoded("DER");
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** RFC 2253 form; only RFC 2253's own keywords are named, other values are #hex. */
	public String getRFC2253() throws InvalidBERException {
		return format(false, false);
	}

	/** RFC 2253 form; when full, every attribute known by name is named. */
	public String getRFC2253(boolean full) throws InvalidBERException {
		return format(full, false);
	}

	/** RFC 2253 form naming every attribute known by name. */
	public String getFullRFC2253() throws InvalidBERException {
		return format(true, false);
	}

	/** Like the full form, and the text values of unnamed attributes are shown as text. */
	public String getExtendedInterpretedRFC2253() throws InvalidBERException {
		return format(true, true);
	}

	/** The RFC 2253 form that XML signatures compare (the platform's X500Principal form). */
	public String getRFC2253ForXades() throws InvalidBERException {
		try {
			return new X500Principal(getEncoded()).getName(X500Principal.RFC2253);
		} catch (IllegalArgumentException ex) {
			throw new InvalidBERException(ex.getMessage(), ex);
		}
	}

	public String getCommonName() throws InvalidBERException {
		return first(BCStyle.CN);
	}

	public String getOrganizationName() throws InvalidBERException {
		return first(BCStyle.O);
	}

	public String getCountryName() throws InvalidBERException {
		return first(BCStyle.C);
	}

	private String first(ASN1ObjectIdentifier type) {
		for (RDN rdn : rdns) {
			for (AttributeTypeAndValue ava : rdn.getTypesAndValues()) {
				if (ava.getType().equals(type) && ava.getValue() instanceof ASN1String) {
					return ((ASN1String) ava.getValue()).getString();
				}
			}
		}
		return null;
	}

	private String format(boolean full, boolean interpret) {
		StringBuilder out = new StringBuilder();
		for (int k = rdns.size() - 1; k >= 0; k--) {
			if (out.length() > 0) {
				out.append(',');
			}
			AttributeTypeAndValue[] avas = rdns.get(k).getTypesAndValues();
			for (int n = 0; n < avas.length; n++) {
				if (n > 0) {
					out.append('+');
				}
				appendAva(out, avas[n], full, interpret);
			}
		}
		return out.toString();
	}

	private static void appendAva(StringBuilder out, AttributeTypeAndValue ava, boolean full, boolean interpret) {
		String oid = ava.getType().getId();
		String key = null;
		for (String[] pair : RFC2253_KEYS) {
			if (pair[0].equals(oid)) {
				key = pair[1];
			}
		}
		if (key == null && full) {
			key = BCStyle.INSTANCE.oidToDisplayName(ava.getType());
		}
		ASN1Encodable value = ava.getValue();
		boolean text = value instanceof ASN1String && (key != null || interpret);
		out.append(key != null ? key : oid).append('=');
		if (text) {
			out.append(escape(((ASN1String) value).getString()));
		} else {
			try {
				out.append('#').append(Hex.toHexString(value.toASN1Primitive().getEncoded("DER")));
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	private static String escape(String value) {
		StringBuilder out = new StringBuilder();
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			boolean special = ",+\"\\<>;".indexOf(c) >= 0
					|| (k == 0 && (c == '#' || c == ' '))
					|| (k == value.length() - 1 && c == ' ');
			if (special) {
				out.append('\\');
			}
			out.append(c);
		}
		return out.toString();
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		ostream.write(getEncoded());
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		try {
			ASN1Header header = ASN1Header.read(new java.io.ByteArrayInputStream(getEncoded()));
			ASN1Util.writeTLV(ostream, implicitTag, true, header.getContents());
		} catch (InvalidBERException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}

	@Override
	public String toString() {
		return format(true, true);
	}
}
