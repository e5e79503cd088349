package pl.com.galmelix.xml.tasks;

import java.net.URI;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

/**
 * What a time stamp and an archive time stamp have in common: the URI of the token,
 * its time (GMT) and the certificate of the time-stamping authority.
 * The subclasses write these inside their own element; here they are written as they are.
 */
public class AbstractTimeStamp extends AbstractXmlNode {

	protected URI uri = null;
	protected GMTTime gmtTime = null;
	protected TimeStampingCertificate timeStampingCertificate = null;

	public URI getURI() {
		return uri;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public void setGMTTime(GMTTime gmtTime) {
		this.gmtTime = gmtTime;
	}

	public TimeStampingCertificate getTimeStampingCertificate() {
		return timeStampingCertificate;
	}

	public void setTimeStampingCertificate(TimeStampingCertificate timeStampingCertificate) {
		this.timeStampingCertificate = timeStampingCertificate;
	}

	/**
	 * Writes only the time and the certificate, each skipped when null, with no enclosing element;
	 * the URI is not written. Children get the same indent, since the empty string adds nothing to
	 * it.
	 */
	public byte[] encodeXML(String indent, String encoding) {
		XmlWriter writer = new XmlWriter(indent, encoding);
		if (gmtTime != null)
			writer.writeRawBytes(gmtTime.encodeXML(indent + "", encoding));
		if (timeStampingCertificate != null)
			writer.writeRawBytes(timeStampingCertificate.encodeXML(indent + "", encoding));
		return writer.toByteArray();
	}
}
