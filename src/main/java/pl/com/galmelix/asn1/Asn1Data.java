package pl.com.galmelix.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.ANY;

/**
 * Data of a card format given as one complete DER element, signed as it is.
 */
public class Asn1Data implements ASN1Value {

	private final ANY element;

	/** @param encoded one complete DER element */
	public Asn1Data(byte[] encoded) {
		// The bytes are kept and written out unchanged by encode, so what is signed is exactly the
		// input; they must form one whole element.
		this.element = new ANY(encoded);
	}

	public byte[] getEncoded() {
		return element.getEncoded();
	}

	@Override
	public Tag getTag() {
		return element.getTag();
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		element.encode(ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		element.encode(implicitTag, ostream);
	}
}
