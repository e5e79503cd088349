/*
 * Holds the signed part of an attribute certificate and writes its nine fields in a fixed order.
 * The seven mandatory fields are always written, while issuerUniqueId and extensions are written
 * only when non-null. SignedContent writes this value as its first element.
 */
package pl.com.galmelix.asn1.cipher;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

/**
 * The part of an attribute certificate that is signed (AttributeCertificateInfo
 * of RFC 5755): version, holder, issuer, signature algorithm, serial number,
 * validity, attributes, and the optional issuer unique id and extensions.
 */
public class TbsCertificate implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final INTEGER version;
	private final IssuerInfo holder;
	private final TaggedValue issuer;
	private final AlgorithmIdentifier signatureAlgorithm;
	private final INTEGER serialNumber;
	private final TwoPartValue validity;
	private final SEQUENCE attributes;
	private final BIT_STRING issuerUniqueId;
	private final SEQUENCE extensions;

	public TbsCertificate(INTEGER version, IssuerInfo holder, TaggedValue issuer,
			AlgorithmIdentifier signatureAlgorithm, INTEGER serialNumber, TwoPartValue validity,
			SEQUENCE attributes, BIT_STRING issuerUniqueId, SEQUENCE extensions) {
		this.version = version;
		this.holder = holder;
		this.issuer = issuer;
		this.signatureAlgorithm = signatureAlgorithm;
		this.serialNumber = serialNumber;
		this.validity = validity;
		this.attributes = attributes;
		this.issuerUniqueId = issuerUniqueId;
		this.extensions = extensions;
	}

	public INTEGER getVersion() {
		return version;
	}

	public TaggedValue getIssuer() {
		return issuer;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public INTEGER getSerialNumber() {
		return serialNumber;
	}

	public SEQUENCE getAttributes() {
		return attributes;
	}

	public SEQUENCE getExtensions() {
		return extensions;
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
		// This order is the layout of the encoded structure, and reordering it changes the bytes
		// produced.
		seq.addElement(version);
		seq.addElement(holder);
		seq.addElement(issuer);
		seq.addElement(signatureAlgorithm);
		seq.addElement(serialNumber);
		seq.addElement(validity);
		seq.addElement(attributes);
		// Written untagged as a universal BIT STRING when present.
		if (issuerUniqueId != null) {
			seq.addElement(issuerUniqueId);
		}
		if (extensions != null) {
			// The extensions are written as a plain SEQUENCE with no context tag.
			seq.addElement(extensions);
		}
		seq.encode(implicitTag, ostream);
	}
}
