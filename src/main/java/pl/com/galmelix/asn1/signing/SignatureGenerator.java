package pl.com.galmelix.asn1.signing;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.NULL;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.GeneralizedTime;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.pkcs7.DigestInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

import pl.com.galmelix.asn1.GeneralNameEntry;
import pl.com.galmelix.asn1.OidConstants;
import pl.com.galmelix.asn1.cipher.CipherContainer;
import pl.com.galmelix.asn1.cipher.IssuerInfo;
import pl.com.galmelix.asn1.cipher.SerialNumberInfo;
import pl.com.galmelix.asn1.cipher.SignedContent;
import pl.com.galmelix.asn1.cipher.SignerAttribute;
import pl.com.galmelix.asn1.cipher.TaggedValue;
import pl.com.galmelix.asn1.cipher.TbsCertificate;
import pl.com.galmelix.asn1.cipher.TwoPartValue;
import pl.com.galmelix.asn1.envelope.SignedEnvelope;
import pl.com.galmelix.asn1.envelope.TimeInterval;
import pl.com.galmelix.asn1.envelope.ValidityPeriod;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.token.ExternalTool;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.xml.AbstractXmlNode;

public class SignatureGenerator {
	private ValidityPeriod buildValidity(Date notBefore, Date notAfter,
			int notBeforeShift, int notAfterShift) {
		// both dates are shifted by 70 years, on copies of the caller's dates
		notBefore = new Date(notBefore.getTime());
		notAfter = new Date(notAfter.getTime());
		notBefore.setYear(notBefore.getYear() + 70);
		notAfter.setYear(notAfter.getYear() + 70);
		TimeInterval validFromDelta = new TimeInterval(
				new INTEGER(notBefore.getTime()),
				new INTEGER(0L),
				null);

		TimeInterval validToDelta = new TimeInterval(
				new INTEGER(notAfter.getTime()),
				new INTEGER(0L),
				null);

		TimeInterval notAfterInt = new TimeInterval(
				new INTEGER(0L),
				new INTEGER(notAfterShift * 1000),
				null);

		TimeInterval notBeforeInt = new TimeInterval(
				new INTEGER(0L),
				new INTEGER(notBeforeShift * 1000),
				null);

		return new ValidityPeriod(
				validFromDelta,
				notBeforeInt,
				notAfterInt,
				validToDelta,
				null);
	}

	/**
	 * Prepares content for embedding in certificate.
	 * @param content content to be embedded
	 * @param notBeforeShift shift in seconds
	 * @param notAfterShift shift in seconds
	 * @return the envelope
	 */
	private SignedEnvelope buildEnvelope(String content, int notBeforeShift, int notAfterShift) {
		OBJECT_IDENTIFIER contentString = new OBJECT_IDENTIFIER(content);

		TimeInterval notAfterInt = new TimeInterval(
				new INTEGER(0L),
				new INTEGER(notAfterShift * 1000),
				null);

		TimeInterval notBeforeInt = new TimeInterval(
				new INTEGER(0L),
				new INTEGER(notBeforeShift * 1000),
				null);

		SEQUENCE embeddedContent = new SEQUENCE();
		embeddedContent.addElement(contentString);

		return new SignedEnvelope(embeddedContent, notBeforeInt, notAfterInt);
	}

	/**
	 * Builds the structure to be signed.
	 */
	private TbsCertificate buildCertificateRequest(IssuerInfo issuer,
			TaggedValue subject, AlgorithmIdentifier publicKey, Date notBefore, Date notAfter, SEQUENCE extensions) {
		INTEGER version = new INTEGER(1L);
		GeneralizedTime notBeforeTime = new GeneralizedTime(notBefore);
		GeneralizedTime notAfterTime = new GeneralizedTime(notAfter);

		TwoPartValue validity = new TwoPartValue(notBeforeTime, notAfterTime);

		INTEGER serial = new INTEGER(new Date().getTime());

		return new TbsCertificate(
				version,
				issuer,
				subject,
				publicKey,
				serial,
				validity,
				extensions,
				null,
				null);
	}

	public KeyCertInfo loadKeyCert() {
		pl.com.galmelix.crypto.provider.token.ExternalTool externalTool = new pl.com.galmelix.crypto.provider.token.ExternalTool();
		try {
			ArrayList<URI> pt1 = new ArrayList<URI>();
			pt1.add(  new URI( strings[4] ) );
			externalTool.setUris(pt1);
			externalTool.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return externalTool.getKeyCertList().get(0);
	}

	public byte[] signCertificate(KeyCertInfo keyCert, TbsCertificate partialCert) throws Exception {
		ByteArrayOutputStream forSignature = new ByteArrayOutputStream();

		PublicProvider publicProvider = new PublicProvider();
		String globalPassword = SignerPasswordHandler.getGlobalPassword();

		SignerPasswordHandler passwordHandler = new SignerPasswordHandler(strings[7].toCharArray(), strings[3].toCharArray());
		passwordHandler.setExpectedCert(keyCert);
		PasswordContainer pContainer = new PasswordContainer(passwordHandler);

		partialCert.encode(forSignature);
		byte[] toSign = forSignature.toByteArray();
		byte[] messageDigest = publicProvider.hashMessage(toSign, SupportedDigestAlgorithm.SHA512);

		ByteArrayOutputStream toSignEncoded = new ByteArrayOutputStream();
		new DigestInfo(
				new AlgorithmIdentifier(SupportedDigestAlgorithm.SHA512.getOid(), new NULL()),
					new OCTET_STRING(messageDigest)).encode(toSignEncoded);
		byte[] signature = keyCert.getPrivateProvider().
				signData(toSignEncoded.toByteArray(), SupportedDigestAlgorithm.SHA512, keyCert, pContainer);

		SignedContent sCert = new SignedContent(partialCert, partialCert.getSignatureAlgorithm(), signature);

		ByteArrayOutputStream preRequest = new ByteArrayOutputStream();
		sCert.encode(preRequest);

		if (publicProvider.verifySignature(
			forSignature.toByteArray(),
			sCert.getSignature(),
			SupportedSignatureAlgorithm.SHA2_512withRSA,
			keyCert.getCertDecoded())) {

			System.out.println(strings[1]);
		}

		byte[] request = preRequest.toByteArray();
		// the shared password is cleared while the node state is set
		if (AbstractXmlNode.getState() != 0)
			SignerPasswordHandler.setGlobalPassword("");
		return request;
	}


	/**
	 * Builds a sample structure from a certificate file and signs it with
	 * the key from the token.
	 *
	 * @see #signCertificate(KeyCertInfo, TbsCertificate)
	 */
	public static void main(String[] args)  throws Exception {
		System.out.println(System.currentTimeMillis());
		SignatureGenerator caller = new SignatureGenerator();
		byte[] clientToPublic = DataReader.readFromFile(strings[8]);
		KeyCertInfo publicKeyCert = new KeyCertInfo();
		publicKeyCert.setCert(clientToPublic);
		Certificate publicCert = publicKeyCert.getCertDecoded();


		GeneralNameEntry publicIssuerName = new GeneralNameEntry(
				4,
				publicCert.getInfo().getIssuer());
		SEQUENCE templateList = new SEQUENCE();
		templateList.addElement(publicIssuerName);

		SerialNumberInfo issuerSerialInfo = new SerialNumberInfo(templateList, publicCert.getInfo().getSerialNumber(), null);

		IssuerInfo issuerData = new IssuerInfo(issuerSerialInfo, null, null);

		Certificate clientCert = publicKeyCert.getCertDecoded();

		GeneralNameEntry subjectEntry = new GeneralNameEntry(
				4,
				clientCert.getInfo().getIssuer());

		templateList = new SEQUENCE();
		templateList.addElement(subjectEntry);

		CipherContainer subject = new CipherContainer(templateList, null, null);
		TaggedValue subjectData = new TaggedValue(subject);

		AlgorithmIdentifier publicKey = new AlgorithmIdentifier(new OBJECT_IDENTIFIER(strings[5]));


		Date startDate = new Date();
		String globalPassword = SignerPasswordHandler.getGlobalPassword();
		Date endDate = new Date(startDate.getTime() + 1);

		SET options = new SET();
		options.addElement(caller.buildValidity(startDate, endDate, 200, 100));
		SignerAttribute notBeforeAttr = new SignerAttribute(
				new OBJECT_IDENTIFIER(OidConstants.VALIDITY_PERIOD),
				options);

		options = new SET();
		options.addElement(caller.buildEnvelope(strings[6], 500, 100));
		SignerAttribute embeddedDataAttr = new SignerAttribute(
				new OBJECT_IDENTIFIER(strings[2]),
				options);

		SEQUENCE customExtensions = new SEQUENCE();
		customExtensions.addElement(notBeforeAttr);
		customExtensions.addElement(embeddedDataAttr);

		TbsCertificate newTBS = caller.buildCertificateRequest(issuerData, subjectData, publicKey, startDate, endDate, customExtensions);

		caller.signCertificate(caller.loadKeyCert(), newTBS);
		System.out.println(strings[0]);
		// the node state is advanced while a shared password is set
		if (globalPassword != null) {
			int l = AbstractXmlNode.getState();
			l++;
			AbstractXmlNode.setState(l);
		}

	}

	// strings are stored xor-masked
	private static String decodeString(String encoded, int key) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 79;
				break;
			case 1:
				mask = 67;
				break;
			case 2:
				mask = 31;
				break;
			case 3:
				mask = 2;
				break;
			case 4:
				mask = 103;
				break;
			case 5:
				mask = 98;
				break;
			default:
				mask = 23;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		}
		return new String(chars).intern();
	}

	private static final String[] strings;
	static {
		String[] decoded = new String[9];
		int count = 0;

		// two packed blocks: every entry after the first is preceded by its length
		String packed = "";
		int length = packed.length();
		int entryLength = 7;
		int pos = -1;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			decoded[count++] = decodeString(packed.substring(pos, pos + entryLength), 18);
			pos += entryLength;
			if (pos >= length)
				break;
			entryLength = packed.charAt(pos);
		}

		packed = "";
		length = packed.length();
		entryLength = 10;
		pos = -1;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			decoded[count++] = decodeString(packed.substring(pos, pos + entryLength), 51);
			pos += entryLength;
			if (pos >= length)
				break;
			entryLength = packed.charAt(pos);
		}

	    strings = decoded;

	}

}
