// Stand-in for the renamed JSS fork's ContentInfo: a content type with its [0] EXPLICIT content
// (data, SignedData, ...). Written for this project; element parsing is backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.ExplicitTemplate;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;

public class ContentInfo implements ASN1Value {

	public static final String DATA = "1.2.840.113549.1.7.1";
	public static final String SIGNED_DATA = "1.2.840.113549.1.7.2";

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return Tag.SEQUENCE.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(Tag.SEQUENCE, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(OBJECT_IDENTIFIER.getTemplate());
			fields.addOptionalElement(new ExplicitTemplate(new Tag(0L), ANY.getTemplate()));
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			EXPLICIT content = (EXPLICIT) seq.elementAt(1);
			return new ContentInfo((OBJECT_IDENTIFIER) seq.elementAt(0), content == null ? null : content.getContent());
		}
	};

	private final OBJECT_IDENTIFIER contentType;
	private final ASN1Value content;
	private ASN1Value interpreted;

	public ContentInfo(OBJECT_IDENTIFIER contentType, ASN1Value content) {
		this.contentType = contentType;
		this.content = content;
	}

	/** Data content holding the given bytes. */
	public ContentInfo(byte[] data) {
		this(new OBJECT_IDENTIFIER(DATA), new OCTET_STRING(data));
	}

	/** Data content holding the bytes of the file. */
	public ContentInfo(File file) throws IOException {
		this(Files.readAllBytes(file.toPath()));
	}

	public ContentInfo(SignedData signedData) {
		this(new OBJECT_IDENTIFIER(SIGNED_DATA), signedData);
	}

	public OBJECT_IDENTIFIER getContentType() {
		return contentType;
	}

	public ASN1Value getContent() {
		return content;
	}

	/**
	 * The content as a value of its type: a SignedData for signed data, an OCTET STRING for data
	 * or any content that is an octet string, otherwise the content as read.
	 */
	public ASN1Value getInterpretedContent() throws InvalidBERException {
		if (interpreted == null) {
			interpreted = content;
			if (content instanceof ANY) {
				ANY raw = (ANY) content;
				if (SIGNED_DATA.equals(contentType.toDottedString())) {
					interpreted = raw.decodeWith(SignedData.getTemplate());
				} else if (raw.getTag().equals(Tag.OCTET_STRING)) {
					interpreted = raw.decodeWith(OCTET_STRING.getTemplate());
				}
			}
		}
		return interpreted;
	}

	@Override
	public Tag getTag() {
		return Tag.SEQUENCE;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(getTag(), ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(contentType);
		if (content != null) {
			seq.addElement(new EXPLICIT(new Tag(0L), interpreted != null ? interpreted : content));
		}
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
