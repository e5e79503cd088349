package pl.com.galmelix.xml.signature.engine.impl;

import pl.com.galmelix.xml.signature.engine.XmlSigner;

/**
 * Signer of the Cerber format: an enveloped XMLDSig signature (SHA-1, C14N with comments) appended
 * to the last element of the document that the engine's {@link XmlSigner} looks for.
 */
public class CerberSigner extends XmlSigner
{
}
