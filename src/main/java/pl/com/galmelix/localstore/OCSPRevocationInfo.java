/*
 * Wraps a Bouncy Castle basic OCSP response, read either from a full OCSPResponse or from a bare
 * BasicOCSPResponse. It gives the response back as DER, either bare or inside a rebuilt successful
 * OCSPResponse. It also gives its production time and its earliest next update as JSS
 * GeneralizedTime values, and reports OCSP as its revocation type.
 */
package pl.com.galmelix.localstore;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.mozilla.jss.asn1.GeneralizedTime;

/**
 * An OCSP answer (its basic response) used to check a certificate.
 */
public class OCSPRevocationInfo implements RevocationInformation {

	// DER of the BasicOCSPResponse, as the signers embed it in ResponseBytes
	public static class BasicResponse {
		/**
		 * The bytes are copied both in and out, so a caller's array cannot change the stored DER.
		 */
		private final byte[] encoded;

		public BasicResponse(byte[] encoded) {
			this.encoded = encoded.clone();
		}

		public byte[] getEncoded() {
			return encoded.clone();
		}
	}

	private final BasicOCSPResp basicResponse;
	private String ocspAddress = "";

	public OCSPRevocationInfo(BasicOCSPResp basicResponse) {
		this.basicResponse = basicResponse;
	}

	// from the DER of a full OCSPResponse or of a BasicOCSPResponse
	public OCSPRevocationInfo(byte[] data) throws IOException, OCSPException {
		this.basicResponse = parse(data);
	}

	/**
	 * A full response with a status other than successful throws OCSPException, which is not
	 * caught here, so it never falls back. A parse error, an IllegalArgumentException, or a
	 * response object of another class falls back to reading the data as a bare BasicOCSPResponse.
	 * If that fails too, IOException is thrown.
	 */
	private static BasicOCSPResp parse(byte[] data) throws IOException, OCSPException {
		try {
			OCSPResp resp = new OCSPResp(data);
			if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
				throw new OCSPException("OCSP response status " + resp.getStatus());
			}
			return (BasicOCSPResp) resp.getResponseObject();
		} catch (IOException | IllegalArgumentException | ClassCastException e) {
			try {
				return new BasicOCSPResp(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(data));
			} catch (IllegalArgumentException e2) {
				throw new IOException("Not an OCSP response: " + e2.getMessage(), e2);
			}
		}
	}

	public BasicOCSPResp getBasicResponse() {
		return basicResponse;
	}

	/**
	 * The IOException of encoding becomes IllegalStateException, so callers need no checked
	 * handler.
	 */
	public BasicResponse getOcspResponse() {
		try {
			return new BasicResponse(basicResponse.getEncoded());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// the full OCSPResponse with status successful
	public byte[] getEncodedResponse() throws IOException {
		// Rebuilds what the first branch of parse reads: status successful, type
		// id-pkix-ocsp-basic, and the basic DER inside an octet string.
		return new OCSPResp(new org.bouncycastle.asn1.ocsp.OCSPResponse(
				new org.bouncycastle.asn1.ocsp.OCSPResponseStatus(OCSPResp.SUCCESSFUL),
				new org.bouncycastle.asn1.ocsp.ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
						new org.bouncycastle.asn1.DEROctetString(basicResponse.getEncoded())))).getEncoded();
	}

	public GeneralizedTime getProducedAt() {
		return new GeneralizedTime(basicResponse.getProducedAt());
	}

	// earliest next update of the single answers; null when none of them gives one
	public GeneralizedTime getMinNextUpdate() {
		Date min = null;
		for (SingleResp single : basicResponse.getResponses()) {
			Date next = single.getNextUpdate();
			if (next != null && (min == null || next.before(min))) {
				min = next;
			}
		}
		return min == null ? null : new GeneralizedTime(min);
	}

	public void setOcspAddress(String ocspAddress) {
		this.ocspAddress = ocspAddress;
	}

	@Override
	public RevocationType getRevocationType() {
		return RevocationType.OCSP;
	}
}
