package pl.com.galmelix.xml.signing;

/**
 * The enveloped-XML signer: the XAdES / XMLDSig signer of {@link XmlSigner}, used by the signing
 * adapter for signatures placed inside the signed document and, by {@link XmlSigner}, for the
 * signature of a parallel signer's document.
 */
public class SignatureWriter extends XmlSigner
{
}
