/*
 * Reads and writes an RFC 3161 time-stamp response: a status followed by an optional token.
 * TEMPLATE decodes the stream into a new instance, and encode writes the token only when one is
 * held. getTstInfo walks from the token to its SignedData, then to the encapsulated OCTET STRING,
 * and decodes that into a TstInfo.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;

/**
 * A time-stamp response (TimeStampResp, RFC 3161): the status and, when granted,
 * the time-stamp token (a CMS ContentInfo of SignedData over a TSTInfo).
 */
public class TimeStampResponse implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	/**
	 * A shared template that keeps no state between calls; tagMatch accepts only the universal
	 * SEQUENCE tag.
	 */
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
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(StatusInfo.getTemplate());
			// The token is optional, so when it is absent the decoded SEQUENCE holds null at index
			// 1 and the response is built with a null token.
			fields.addOptionalElement(ContentInfo.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			return new TimeStampResponse((StatusInfo) seq.elementAt(0), (ContentInfo) seq.elementAt(1));
		}
	};

	private final StatusInfo status;
	private final ContentInfo timeStampToken;

	public TimeStampResponse(StatusInfo status, ContentInfo timeStampToken) {
		this.status = status;
		this.timeStampToken = timeStampToken;
	}

	public StatusInfo getStatus() {
		return status;
	}

	/** The token, or null when none was granted. */
	public ContentInfo getTimeStampToken() {
		return timeStampToken;
	}

	/** The SignedData of the token. */
	public SignedData getSignedData() throws InvalidBERException {
		// Throws NullPointerException when no token was granted, and ClassCastException if the
		// token's content is not SignedData.
		return (SignedData) timeStampToken.getInterpretedContent();
	}

	/** The TSTInfo of the token. */
	public TstInfo getTstInfo() throws InvalidBERException {
		return readTstInfo(getSignedData());
	}

	/** The TSTInfo that a time-stamp token's SignedData encapsulates. */
	public static TstInfo readTstInfo(SignedData signedData) throws InvalidBERException {
		// The encapsulated content is an OCTET STRING whose bytes are the DER of a TSTInfo, so it
		// is decoded a second time with the plain TstInfo template; the result is a TstInfo, not a
		// TimeStampTokenInfo.
		OCTET_STRING content = (OCTET_STRING) signedData.getContentInfo().getInterpretedContent();
		return (TstInfo) ASN1Util.decode(TstInfo.getTemplate(), content.toByteArray());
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
		seq.addElement(status);
		// A null token is left out, which mirrors the optional element on decode.
		if (timeStampToken != null) {
			seq.addElement(timeStampToken);
		}
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
