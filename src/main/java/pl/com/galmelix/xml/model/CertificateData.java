package pl.com.galmelix.xml.model;

/**
 * A certificate of a trusted list entry: the same base64 certificate value, read from the
 * identity of a service.
 */
public class CertificateData extends CertificateElement {
}
