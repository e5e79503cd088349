package pl.com.galmelix.x509;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** A CA, certificates it issues and its CRLs, made at test time. */
class TestCertificates {

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	static final long HOUR = 3_600_000L;

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA, used with SHA256withRSA for every signature made here.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Self-signed: subject and issuer are the same name, signed with its own key; its serial is
	 * always 1.
	 */
	static X509Certificate ca(KeyPair keys, String name) throws Exception {
		X500Name subject = new X500Name(name);
		Date now = new Date();
		// Valid from an hour ago, so it is in force as soon as it is made, to 24 hours ahead.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
				new Date(now.getTime() - HOUR), new Date(now.getTime() + 24 * HOUR), subject, keys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		// Critical basic constraints with cA true and key usage for certificates and CRLs let it
		// sign both.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		return sign(builder, keys.getPrivate());
	}

	/** A certificate of the CA; purpose, when given, is its extended key usage, crlUrl a CRL distribution point. */
	static X509Certificate issue(X509Certificate ca, PrivateKey caKey, KeyPair keys, String name, long serial,
			KeyPurposeId purpose, String crlUrl) throws Exception {
		Date now = new Date();
		// Issuer taken from ca; valid from an hour ago to 12 hours ahead, inside the CA's 24.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial),
				new Date(now.getTime() - HOUR), new Date(now.getTime() + 12 * HOUR), new X500Name(name), keys.getPublic());
		// cA false: an end certificate that cannot issue others.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		if (purpose != null) {
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
		}
		if (crlUrl != null) {
			// One distribution point: a full name with a single URI, with no reasons and no CRL
			// issuer.
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			builder.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		return sign(builder, caKey);
	}

	/** A CRL of the CA, issued a minute ago, that lists the serials as revoked ten minutes ago. */
	static X509CRL crl(X509Certificate ca, PrivateKey caKey, long... revoked) throws Exception {
		Date now = new Date();
		// Issuer taken from the CA's encoded subject, so it is the same name the certificates
		// carry as issuer.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
				new Date(now.getTime() - 60_000L));
		// Issued 60,000 ms (a minute) ago and due an hour ahead, so the CRL is current for the
		// whole test.
		builder.setNextUpdate(new Date(now.getTime() + HOUR));
		for (long serial : revoked) {
			// 600,000 ms is ten minutes; with no serials given the CRL lists none.
			builder.addCRLEntry(BigInteger.valueOf(serial), new Date(now.getTime() - 600_000L), CRLReason.keyCompromise);
		}
		return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
	}

	/** A "good" OCSP answer on the certificate of the CA, signed by the responder and carrying its certificate. */
	static byte[] ocspGood(X509Certificate certificate, X509Certificate ca, X509Certificate responder, PrivateKey responderKey)
			throws Exception {
		// The answer names the certificate by a SHA-1 hash of the CA's name and key plus the
		// certificate's serial.
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(ca), certificate.getSerialNumber());
		// The responder is named by a SHA-1 hash of its public key.
		BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(responder.getPublicKey(),
				new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
		builder.addResponse(id, CertificateStatus.GOOD);
		// Produced now, with the responder's certificate included so its issuer and purpose can be
		// checked.
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(responderKey),
				new X509CertificateHolder[] { new JcaX509CertificateHolder(responder) }, new Date()).getEncoded();
	}

	private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}
}
