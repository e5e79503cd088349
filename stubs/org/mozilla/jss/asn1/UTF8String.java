// Stand-in for the renamed JSS fork's UTF8String: a UTF8String; toString() gives the text.
// Written for this project; BouncyCastle does the DER work.
package org.mozilla.jss.asn1;

public class UTF8String extends CharacterString {

	private static final ASN1Template TEMPLATE = new StringTemplate(Tag.UTF8_STRING);

	public UTF8String(String text) {
		super(Tag.UTF8_STRING, text);
	}

	/** Reads any character string type; an implicitly tagged one as a UTF8String. */
	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
