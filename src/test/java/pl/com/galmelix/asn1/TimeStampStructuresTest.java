/*
 * Checks the RFC 3161 ASN.1 types in both directions against BouncyCastle. A request built here
 * must parse in BouncyCastle with its imprint, nonce, certReq and policy intact. A granted
 * response made by a BouncyCastle time-stamping authority must decode here to the same TSTInfo
 * fields and carry the authority's certificate.
 */
package pl.com.galmelix.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.Test;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.BOOLEAN;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

/** RFC 3161 request and response structures against BouncyCastle's TSP classes. */
class TimeStampStructuresTest {

	/**
	 * The dotted OID of SHA-256, compared with what both libraries report for the message imprint.
	 */
	private static final String SHA256 = "2.16.840.1.101.3.4.2.1";

	@Test
	void requestEncodesToWhatBouncyCastleParses() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("data to stamp".getBytes());
		BigInteger nonce = new BigInteger("1234567890123456789");
		TimeStampRequest request = new TimeStampRequest(
				new MessageImprint(new AlgorithmIdentifier(new OBJECT_IDENTIFIER(SHA256)), new OCTET_STRING(digest)));
		// toByteArray gives the big-endian two's-complement bytes the INTEGER is built from, so
		// BouncyCastle reads back the same value.
		request.setNonce(new INTEGER(nonce.toByteArray()));
		request.setCertReq(new BOOLEAN(true));
		request.setPolicy(new OBJECT_IDENTIFIER("1.2.3.4.5"));

		// BouncyCastle's constructor parses the DER and throws on a malformed encoding, so
		// reaching the asserts already shows the structure is well formed.
		org.bouncycastle.tsp.TimeStampRequest parsed = new org.bouncycastle.tsp.TimeStampRequest(ASN1Util.encode(request));
		assertArrayEquals(digest, parsed.getMessageImprintDigest());
		assertEquals(SHA256, parsed.getMessageImprintAlgOID().getId());
		assertEquals(nonce, parsed.getNonce());
		assertEquals(true, parsed.getCertReq());
		assertEquals("1.2.3.4.5", parsed.getReqPolicy().getId());
	}

	@Test
	void responseFromBouncyCastleDecodesToItsTstInfo() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair tsaKeys = generator.generateKeyPair();
		Date now = new Date();
		X500Name tsaName = new X500Name("CN=Test TSA,O=Test,C=PL");
		// Validity starts an hour back (3,600,000 ms) and ends a day ahead, so the current time
		// lies well inside it.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(tsaName, BigInteger.valueOf(7),
				new Date(now.getTime() - 3_600_000L), new Date(now.getTime() + 86_400_000L), tsaName, tsaKeys.getPublic());
		// RFC 3161 requires a TSA certificate with a critical extended key usage for time
		// stamping, and BouncyCastle's token generator rejects a certificate without it.
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		X509CertificateHolder tsaCert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(tsaKeys.getPrivate()));

		// The SHA-1 calculator belongs to the generator itself and is separate from the request's
		// SHA-256 imprint, which the asserts below check.
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(),
						new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(tsaCert)),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new org.bouncycastle.asn1.x509.AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4.6"));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));

		byte[] digest = MessageDigest.getInstance("SHA-256").digest("stamped".getBytes());
		TimeStampRequestGenerator requests = new TimeStampRequestGenerator();
		requests.setCertReq(true);
		// The nonce TEN is copied into the token and checked after decoding.
		org.bouncycastle.tsp.TimeStampRequest bcRequest = requests.generate(TSPAlgorithms.SHA256, digest, BigInteger.TEN);
		BigInteger serial = BigInteger.valueOf(4242);
		// Milliseconds are cut off because the token's time is kept to whole seconds; for example,
		// 12:00:00.789 becomes 12:00:00.000, so the decoded date compares equal.
		Date genTime = new Date((now.getTime() / 1000) * 1000);
		byte[] encoded = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generateGrantedResponse(bcRequest, serial, genTime).getEncoded();

		TimeStampResponse response = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), encoded);
		// Status 0 means granted in the RFC 3161 PKIStatus.
		assertEquals(0, response.getStatus().getStatus().intValue());
		TstInfo info = response.getTstInfo();
		assertEquals(serial, info.getSerialNumber());
		assertArrayEquals(digest, info.getMessageImprint().getHashedMessage().toByteArray());
		assertEquals(SHA256, info.getMessageImprint().getHashAlgorithm().getOID().toDottedString());
		assertEquals(genTime, info.getGenTime().toDate());
		assertEquals(BigInteger.TEN, info.getNonce());
		assertEquals("1.2.3.4.6", info.getPolicy().toDottedString());

		// the token's certificates are read as CertificateChoices and hold the TSA certificate
		CertificateChoice choice = (CertificateChoice) response.getSignedData().getCertificates().elementAt(0);
		// The first certificate entry is of type 0 and holds the TSA certificate with the same DER
		// bytes.
		assertEquals(0, choice.getType());
		assertArrayEquals(tsaCert.getEncoded(), choice.getCertificate().getEncoded());
		// A signing certificate must be found from the first signer info.
		assertNotNull(ASN1Utils.getSigningCertificate(
				(org.mozilla.jss.pkcs7.SignerInfo) response.getSignedData().getSignerInfos().elementAt(0)));
	}
}
