/*
 * Writes an unsigned signature properties element that holds only counter signatures. Each one's
 * XML is written in list order between tags named XmlTemplate.ROOT_NAME, the same element name the
 * parsed form is read by.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlProcessingException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The unsigned signature properties made to carry new counter signatures: the same element as
 * {@link XmlTemplate}.
 */
public class UnsignedSignaturePropertiesElement extends AbstractXmlNode {

	/**
	 * Starts empty so toXml can write an empty element without any setter call; the list must not
	 * be null because toXml calls size on it.
	 */
	private List<CounterSignatureElement> counterSignatures = new ArrayList<CounterSignatureElement>();

	public void setCounterSignatures(List<CounterSignatureElement> counterSignatures) {
		this.counterSignatures = counterSignatures;
	}

	public byte[] toXml(String prefix, String indent, String encoding) throws XmlProcessingException {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + XmlTemplate.ROOT_NAME, initialized);
		// If one counter signature's toXml throws XmlProcessingException, the whole output is
		// abandoned.
		for (int i = 0; i < counterSignatures.size(); i++) {
			xmlWriter.writeRawBytes(counterSignatures.get(i).toXml(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + XmlTemplate.ROOT_NAME);
		return xmlWriter.toByteArray();
	}
}
