/*
 * Holds a hash algorithm and a hash value and converts them to and from a two-element DER
 * SEQUENCE. TEMPLATE reads the algorithm identifier, then the OCTET STRING, and builds the value.
 * encode writes the same two fields in the same order, so a decoded imprint encodes back to the
 * same structure.
 */
package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

/**
 * The hash of the time-stamped data with its algorithm (MessageImprint, RFC 3161).
 */
public class MessageImprint implements ASN1Value {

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

		// Decodes under the given tag, so the imprint can also be read when it is implicitly
		// tagged; the overload without a tag passes the SEQUENCE tag.
		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(AlgorithmIdentifier.getTemplate());
			fields.addElement(OCTET_STRING.getTemplate());
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			// The template requires both fields, so neither element is null here; input missing
			// one of them fails in the sequence decode instead.
			return new MessageImprint((AlgorithmIdentifier) seq.elementAt(0), (OCTET_STRING) seq.elementAt(1));
		}
	};

	private final AlgorithmIdentifier hashAlgorithm;
	private final OCTET_STRING hashedMessage;

	public MessageImprint(AlgorithmIdentifier hashAlgorithm, OCTET_STRING hashedMessage) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashedMessage = hashedMessage;
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	public OCTET_STRING getHashedMessage() {
		return hashedMessage;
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
		// The algorithm must come first, because the structure fixes the order and it mirrors the
		// decode order above.
		seq.addElement(hashAlgorithm);
		seq.addElement(hashedMessage);
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
