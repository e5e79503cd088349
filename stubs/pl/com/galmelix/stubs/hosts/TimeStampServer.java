// Stands for the outside RFC 3161 time-stamp authority that TimeStampClient posts its requests to.
// Written for this project: a run or a test starts it on 127.0.0.1 with a free port and points the
// time-stamp settings at getUrl(); BouncyCastle makes and signs a token from each request.
package pl.com.galmelix.stubs.hosts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TimeStampServer {

	/** Policy of the tokens when a request names none. */
	public static final String DEFAULT_POLICY = "1.2.3.4.1";

	private final PrivateKey key;
	private final X509Certificate certificate;
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final String policy;
	private final AtomicLong serial = new AtomicLong(1);
	private HttpServer server;
	private volatile int requests;

	/**
	 * @param key the TSA's signing key
	 * @param certificate its certificate (with the timeStamping extended key usage)
	 * @param chain further certificates put in tokens when a request asks for certificates
	 */
	public TimeStampServer(PrivateKey key, X509Certificate certificate, Collection<X509Certificate> chain) {
		this(key, certificate, chain, DEFAULT_POLICY);
	}

	public TimeStampServer(PrivateKey key, X509Certificate certificate, Collection<X509Certificate> chain, String policy) {
		this.key = key;
		this.certificate = certificate;
		this.certificates.add(certificate);
		if (chain != null) {
			this.certificates.addAll(chain);
		}
		this.policy = policy;
	}

	public TimeStampServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tsa", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/tsa";
	}

	/** How many requests were answered. */
	public int getRequests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		byte[] answer;
		int status = 200;
		try {
			answer = respond(body);
		} catch (Exception e) {
			answer = e.toString().getBytes("UTF-8");
			status = 500;
		}
		requests++;
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/timestamp-reply" : "text/plain");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Makes the answer to an encoded time-stamp request: a signed token, or a rejection. */
	public byte[] respond(byte[] encodedRequest) throws Exception {
		String signatureAlgorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
		SignerInfoGenerator signer = new JcaSimpleSignerInfoGeneratorBuilder().build(signatureAlgorithm, key, certificate);
		DigestCalculator certIdDigest = new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(signer, certIdDigest, new ASN1ObjectIdentifier(policy));
		tokens.addCertificates(new JcaCertStore(certificates));
		// With no accepted-policy set, BouncyCastle takes any policy a request names and stamps
		// the token with it; a TSA following RFC 3161 answers unacceptedPolicy to a policy it does
		// not support.
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		TimeStampResponse response;
		try {
			TimeStampRequest request = new TimeStampRequest(encodedRequest);
			response = responses.generate(request, BigInteger.valueOf(serial.getAndIncrement()), new Date());
		} catch (IOException | IllegalArgumentException e) {
			response = responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, e.getMessage());
		}
		return response.getEncoded();
	}
}
