/*
 * Models an RFC 3161 time-stamp request: the caller builds it from a message imprint and then
 * fills the optional fields through setters before encoding. Each encode call assembles a fresh
 * SEQUENCE. It always writes version 1 and the imprint first, then only those optional fields that
 * are set.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BOOLEAN;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * A time-stamp request (TimeStampReq, RFC 3161): version 1, the message imprint,
 * and the optional policy, nonce, certificate request flag and [0] extensions.
 */
public class TimeStampRequest implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	/**
	 * Fixed at 1 with no setter, so every encoding starts with this value.
	 */
	private final INTEGER version = new INTEGER(1);
	private final MessageImprint messageImprint;
	/**
	 * The optional fields stay null until set, and null means the field is left out of the
	 * encoding.
	 */
	private OBJECT_IDENTIFIER policy;
	private INTEGER nonce;
	private BOOLEAN certReq;
	private SEQUENCE extensions;

	public TimeStampRequest(MessageImprint messageImprint) {
		this.messageImprint = messageImprint;
	}

	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	public OBJECT_IDENTIFIER getPolicy() {
		return policy;
	}

	public void setPolicy(OBJECT_IDENTIFIER policy) {
		this.policy = policy;
	}

	public INTEGER getNonce() {
		return nonce;
	}

	public void setNonce(INTEGER nonce) {
		this.nonce = nonce;
	}

	public BOOLEAN getCertReq() {
		return certReq;
	}

	public void setCertReq(BOOLEAN certReq) {
		this.certReq = certReq;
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
		seq.addElement(version);
		seq.addElement(messageImprint);
		if (policy != null) {
			seq.addElement(policy);
		}
		if (nonce != null) {
			seq.addElement(nonce);
		}
		// certReq is DEFAULT FALSE: DER leaves the default out
		if (certReq != null && certReq.toBoolean()) {
			seq.addElement(certReq);
		}
		if (extensions != null && extensions.size() > 0) {
			// The extensions go under implicit context tag [0], and an empty SEQUENCE is omitted
			// just like a null one.
			seq.addElement(new Tag(0L), extensions);
		}
		// The given implicit tag replaces the SEQUENCE tag of the whole request, and the no-tag
		// encode passes SEQUENCE.TAG.
		seq.encode(implicitTag, ostream);
	}
}
