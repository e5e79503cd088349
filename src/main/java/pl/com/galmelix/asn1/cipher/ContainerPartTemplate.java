/*
 * Decodes the [0]-tagged container part. It reads the part with the CertIssuerSerial template
 * under the [0] implicit tag, then copies the issuer, serial and issuer UID into a new Metadata.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.Tag;

import pl.com.galmelix.asn1.CertIssuerSerial;

/**
 * Template of the [0]-tagged part of a {@link CipherContainer}: reads it as a
 * {@link Metadata}.
 */
public class ContainerPartTemplate implements ASN1Template {

	@Override
	public boolean tagMatch(Tag tag) {
		// Only context tag [0], taken from Metadata.TAG, matches.
		return Metadata.TAG.equals(tag);
	}

	@Override
	public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
		return decode(Metadata.TAG, istream);
	}

	@Override
	public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
		// The implicit tag replaces the SEQUENCE tag, while the inner layout stays that of
		// CertIssuerSerial.
		CertIssuerSerial read = (CertIssuerSerial) CertIssuerSerial.getTemplate().decode(implicitTag, istream);
		return new Metadata(read.getIssuer(), read.getSerial(), read.getIssuerUid());
	}
}
