package pl.com.galmelix.xml;

/** Failure while processing the nodes of an XML document. */
public class XmlProcessingException extends XmlException {

	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -1838255018921765418L;

	public XmlProcessingException(String message) {
		super(message);
	}

	public XmlProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
