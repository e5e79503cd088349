package pl.com.galmelix.x509.signing;

/**
 * ELN card data: the same structure as ELS (the data SEQUENCE described in XML, signed as the content
 * of a CMS SignedData).
 */
public class ElnSigner extends ElsSigner
{
}
