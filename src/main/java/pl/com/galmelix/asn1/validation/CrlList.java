/*
 * Carries the SEQUENCE of CRL values under the universal SEQUENCE tag, writing that SEQUENCE
 * directly with no wrapper layer.
 */
package pl.com.galmelix.asn1.validation;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * The CRL values of a revocation-values attribute (RFC 5126): a SEQUENCE of
 * {@link CrlValue}.
 */
public class CrlList implements ASN1Value {

	public static final Tag TAG = SEQUENCE.TAG;

	private final SEQUENCE crls;

	public CrlList(SEQUENCE crls) {
		this.crls = crls;
	}

	public SEQUENCE getCrls() {
		return crls;
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		// Routes through the implicit-tag overload with TAG, so the default output is the plain
		// SEQUENCE encoding.
		encode(TAG, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		crls.encode(implicitTag, ostream);
	}
}
