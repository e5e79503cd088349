/*
 * Holds an RFC 3161 TSTInfo and converts it both ways. The fields are immutable and set only by
 * the constructor. Template.decode reads ten positional elements and passes them on in that order,
 * and encode writes them back in the same order, skipping absent optional parts. Accuracy and
 * extensions are kept as raw ANY encodings and are never parsed here. A single Template class
 * serves both TstInfo and TimeStampTokenInfo, and its boolean chooses which class gets built.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.BOOLEAN;
import org.mozilla.jss.asn1.ElementTemplate;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.ExplicitTemplate;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.GeneralizedTime;
import org.mozilla.jss.asn1.ANY;

/**
 * The content of a time-stamp token (TSTInfo, RFC 3161): version, policy,
 * message imprint, serial number, time, and the optional accuracy, ordering,
 * nonce, [0] TSA name and [1] extensions.
 */
public class TstInfo implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	/**
	 * The false flag makes this shared template build plain TstInfo instances.
	 */
	private static final ASN1Template TEMPLATE = new Template(false);

	private final INTEGER version;
	private final OBJECT_IDENTIFIER policy;
	private final MessageImprint messageImprint;
	private final INTEGER serialNumber;
	private final GeneralizedTime genTime;
	/**
	 * Kept as the raw encoding of the accuracy SEQUENCE, so encode writes back the bytes that were
	 * read.
	 */
	private final ANY accuracy;
	private final BOOLEAN ordering;
	private final INTEGER nonce;
	private final GeneralNameEntry tsa;
	/**
	 * Raw encoding of the [1] extensions element, which is not interpreted.
	 */
	private final ANY extensions;

	public TstInfo(INTEGER version, OBJECT_IDENTIFIER policy, MessageImprint messageImprint, INTEGER serialNumber, GeneralizedTime genTime,
			ANY accuracy, BOOLEAN ordering, INTEGER nonce, GeneralNameEntry tsa, ANY extensions) {
		this.version = version;
		this.policy = policy;
		this.messageImprint = messageImprint;
		this.serialNumber = serialNumber;
		this.genTime = genTime;
		this.accuracy = accuracy;
		this.ordering = ordering;
		this.nonce = nonce;
		this.tsa = tsa;
		this.extensions = extensions;
	}

	public INTEGER getVersion() {
		return version;
	}

	public OBJECT_IDENTIFIER getPolicy() {
		return policy;
	}

	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	public INTEGER getSerialNumber() {
		return serialNumber;
	}

	public GeneralizedTime getGenTime() {
		return genTime;
	}

	public boolean isOrdering() {
		// An absent ordering counts as false, matching its DEFAULT FALSE.
		return ordering != null && ordering.toBoolean();
	}

	public INTEGER getNonce() {
		return nonce;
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
		seq.addElement(policy);
		seq.addElement(messageImprint);
		seq.addElement(serialNumber);
		seq.addElement(genTime);
		if (accuracy != null) {
			seq.addElement(accuracy);
		}
		// Only a TRUE ordering is written, because DER omits a value equal to its DEFAULT FALSE.
		if (isOrdering()) {
			seq.addElement(ordering);
		}
		if (nonce != null) {
			seq.addElement(nonce);
		}
		if (tsa != null) {
			// The TSA name is wrapped in EXPLICIT [0] because the GeneralName it holds is a
			// CHOICE, and a CHOICE cannot carry an implicit tag.
			seq.addElement(new EXPLICIT(new Tag(0L), tsa));
		}
		if (extensions != null) {
			// The extensions are written under implicit context tag [1].
			seq.addElement(new Tag(1L), extensions);
		}
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}

	/** Reads a TSTInfo; as a {@link TimeStampTokenInfo} when asked. */
	static class Template implements ASN1Template {

		/**
		 * True builds TimeStampTokenInfo; false builds TstInfo.
		 */
		private final boolean tokenInfo;

		Template(boolean tokenInfo) {
			this.tokenInfo = tokenInfo;
		}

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
			fields.addElement(INTEGER.getTemplate());
			fields.addElement(OBJECT_IDENTIFIER.getTemplate());
			fields.addElement(MessageImprint.getTemplate());
			fields.addElement(INTEGER.getTemplate());
			fields.addElement(GeneralizedTime.getTemplate());
			// The order of the added elements fixes the indexes 0 to 9 used below. The optional
			// accuracy is recognised by its universal SEQUENCE tag.
			fields.addOptionalElement(encoded(Tag.SEQUENCE));
			// The optional parts that follow are told apart only by tag: BOOLEAN is ordering,
			// INTEGER is nonce, [0] is the TSA name and [1] is extensions.
			fields.addOptionalElement(BOOLEAN.getTemplate());
			fields.addOptionalElement(INTEGER.getTemplate());
			fields.addOptionalElement(new ExplicitTemplate(new Tag(0L), GeneralNameEntry.getTemplate()));
			fields.addOptionalElement(new Tag(1L), encoded(Tag.SEQUENCE));
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			// Index 8 holds the EXPLICIT [0] wrapper, or null when no TSA name was sent, and its
			// content is unwrapped into the GeneralNameEntry.
			EXPLICIT tsaName = (EXPLICIT) seq.elementAt(8);
			GeneralNameEntry tsa = tsaName == null ? null : (GeneralNameEntry) tsaName.getContent();
			// Both branches pass the same ten values; only the class that is built differs.
			if (tokenInfo) {
				return new TimeStampTokenInfo((INTEGER) seq.elementAt(0), (OBJECT_IDENTIFIER) seq.elementAt(1), (MessageImprint) seq.elementAt(2),
						(INTEGER) seq.elementAt(3), (GeneralizedTime) seq.elementAt(4), (ANY) seq.elementAt(5), (BOOLEAN) seq.elementAt(6), (INTEGER) seq.elementAt(7),
						tsa, (ANY) seq.elementAt(9));
			}
			return new TstInfo((INTEGER) seq.elementAt(0), (OBJECT_IDENTIFIER) seq.elementAt(1), (MessageImprint) seq.elementAt(2), (INTEGER) seq.elementAt(3),
					(GeneralizedTime) seq.elementAt(4), (ANY) seq.elementAt(5), (BOOLEAN) seq.elementAt(6), (INTEGER) seq.elementAt(7), tsa, (ANY) seq.elementAt(9));
		}

		/** An element with the given tag, kept as encoded. */
		private static ASN1Template encoded(Tag tag) {
			// Builds an ANY from the header's encoded bytes, so the element's content is kept as
			// read and never interpreted.
			return new ElementTemplate(tag) {
				@Override
				protected ASN1Value build(ASN1Header header) {
					return new ANY(header.getEncoded());
				}
			};
		}
	}
}
