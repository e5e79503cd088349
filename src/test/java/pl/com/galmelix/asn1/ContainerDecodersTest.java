/*
 * Round-trip tests for three decoders: each test builds a structure, encodes it with ASN1Util,
 * decodes it with the matching decoder and checks the fields. Some tests also re-encode the result
 * and compare bytes. Cases cover CipherContainer with and without metadata, OptionalPair in all
 * four combinations of present and absent parts, and SignedEnvelope with its two time intervals.
 */
package pl.com.galmelix.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.CharacterString;
import org.mozilla.jss.asn1.UTF8String;
import org.mozilla.jss.pkix.primitive.Name;

import pl.com.galmelix.asn1.cipher.CipherContainer;
import pl.com.galmelix.asn1.cipher.CipherContainerDecoder;
import pl.com.galmelix.asn1.cipher.Metadata;
import pl.com.galmelix.asn1.choice.FirstPart;
import pl.com.galmelix.asn1.choice.OptionalPair;
import pl.com.galmelix.asn1.choice.OptionalPairDecoder;
import pl.com.galmelix.asn1.choice.SecondPart;
import pl.com.galmelix.asn1.envelope.EnvelopeDecoder;
import pl.com.galmelix.asn1.envelope.SignedEnvelope;
import pl.com.galmelix.asn1.envelope.TimeInterval;

/** First-commit decoders read back what their encoders wrote. */
class ContainerDecodersTest {

	/**
	 * Builds a two-entry sequence, a directory name parsed from the DN text followed by a URI, so
	 * the decoder must keep both entry types and their order.
	 */
	private static SEQUENCE names(String dn) {
		Name name = new Name(new org.bouncycastle.asn1.x500.X500Name(dn));
		SEQUENCE names = new SEQUENCE();
		names.addElement(new GeneralNameEntry(GeneralNameEntry.DIRECTORY_NAME, name));
		names.addElement(new GeneralNameEntry(GeneralNameEntry.URI, new CharacterString("http://127.0.0.1/ca")));
		return names;
	}

	@Test
	void cipherContainerRoundTrip() throws Exception {
		// The metadata has serial 77 and a null third field, and the container's payload is null,
		// so absent optional parts must decode as null.
		Metadata metadata = new Metadata(names("CN=Base CA,C=PL"), new INTEGER(77), null);
		CipherContainer written = new CipherContainer(names("CN=Issuer,C=PL"), metadata, null);
		byte[] encoded = ASN1Util.encode(written);

		CipherContainer read = (CipherContainer) ASN1Util.decode(new CipherContainerDecoder(), encoded);
		// The two entries built by names() must both come back.
		assertEquals(2, read.getHeader().size());
		GeneralNameEntry dirName = (GeneralNameEntry) read.getHeader().elementAt(0);
		assertEquals(GeneralNameEntry.DIRECTORY_NAME, dirName.getType());
		// The common name is read from the decoded directory name, so "CN=Issuer,C=PL" must yield
		// "Issuer".
		assertEquals("Issuer", ((Name) dirName.getValue()).getCommonName());
		GeneralNameEntry uri = (GeneralNameEntry) read.getHeader().elementAt(1);
		assertEquals(GeneralNameEntry.URI, uri.getType());
		assertEquals("http://127.0.0.1/ca", uri.getValue().toString());
		assertEquals(BigInteger.valueOf(77), read.getMetadata().getSerial());
		assertNull(read.getPayload());
		// Identical bytes on re-encoding show that decoding neither drops nor adds anything,
		// including for the absent parts.
		assertArrayEquals(encoded, ASN1Util.encode(read));

		// header only
		CipherContainer headerOnly = new CipherContainer(names("CN=Only,C=PL"), null, null);
		// With only a header, metadata must come back null and re-encode to the same bytes.
		CipherContainer readHeader = (CipherContainer) ASN1Util.decode(new CipherContainerDecoder(), ASN1Util.encode(headerOnly));
		assertNull(readHeader.getMetadata());
		assertArrayEquals(ASN1Util.encode(headerOnly), ASN1Util.encode(readHeader));
	}

	@Test
	void optionalPairRoundTrip() throws Exception {
		SEQUENCE numbers = new SEQUENCE();
		numbers.addElement(new INTEGER(1));
		numbers.addElement(new INTEGER(3));
		FirstPart first = new FirstPart(new UTF8String("Test Org"), numbers);
		SecondPart second = new SecondPart(new UTF8String("explicit text"));

		OptionalPair both = (OptionalPair) ASN1Util.decode(new OptionalPairDecoder(),
				ASN1Util.encode(new OptionalPair(first, second)));
		assertEquals("Test Org", both.getFirst().getOrganization().toString());
		assertEquals(2, both.getFirst().getNoticeNumbers().size());
		// Index 1 holds the second notice number, 3.
		assertEquals(BigInteger.valueOf(3), both.getFirst().getNoticeNumbers().elementAt(1));
		assertEquals("explicit text", both.getSecond().toString());

		OptionalPair firstOnly = (OptionalPair) ASN1Util.decode(new OptionalPairDecoder(),
				ASN1Util.encode(new OptionalPair(first)));
		assertEquals("Test Org", firstOnly.getFirst().getOrganization().toString());
		assertNull(firstOnly.getSecond());

		// The second part alone must come back as the second part, with the first left null.
		OptionalPair secondOnly = (OptionalPair) ASN1Util.decode(new OptionalPairDecoder(),
				ASN1Util.encode(new OptionalPair(second)));
		assertNull(secondOnly.getFirst());
		assertEquals("explicit text", secondOnly.getSecond().toString());

		// Neither part is present, so both getters must return null.
		OptionalPair empty = (OptionalPair) ASN1Util.decode(new OptionalPairDecoder(), ASN1Util.encode(new OptionalPair()));
		assertNull(empty.getFirst());
		assertNull(empty.getSecond());
	}

	@Test
	void signedEnvelopeRoundTripKeepsItsTimeRanges() throws Exception {
		SEQUENCE content = new SEQUENCE();
		content.addElement(new OBJECT_IDENTIFIER("1.2.3.4"));
		// Two intervals with lengths 5000 and 9000 and null third fields; each must come back in
		// its own slot, start then end.
		SignedEnvelope written = new SignedEnvelope(content, new TimeInterval(new INTEGER(0L), new INTEGER(5000L), null),
				new TimeInterval(new INTEGER(0L), new INTEGER(9000L), null));
		byte[] encoded = ASN1Util.encode(written);

		SignedEnvelope read = (SignedEnvelope) ASN1Util.decode(new EnvelopeDecoder(), encoded);
		assertEquals(BigInteger.valueOf(5000), read.getStartRange().getLength());
		assertEquals(BigInteger.valueOf(9000), read.getEndRange().getLength());
		// The byte comparison shows the intervals re-encode exactly as they were written.
		assertArrayEquals(encoded, ASN1Util.encode(read));
	}
}
