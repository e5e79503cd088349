/*
 * Writes and reads an archive time stamp element made of an optional URI attribute, a GMT time and
 * a time-stamping certificate. A static block fills a seven-entry table from two encoded blocks.
 * Slot 1 is published as closingTag, and the other slots name the element, the attribute, the
 * child elements and the error message used here. encodeXML writes the attribute, children and
 * closing only when DataObject reports no session key, and decode reads children only under the
 * same condition.
 */
package pl.com.galmelix.xml.tasks;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class ArchiveTimeStamp extends AbstractTimeStamp
{
 public static final String closingTag;

	static{
		// decodes the XOR-obfuscated lookup strings, stored in two blocks with different keys
		String temp[] = new String[7];
		int tempIndex = 0;
		String texts = "";
		char[] xorcik;
		int e = 'c';
		boolean secondBlock = false;
		char[] buffer;
		char encodedText;
		int textLength = texts.length();
		int blockSize = 16;
		int stop = -1;
		while (true){
			++stop;
			if (texts.isEmpty()) {
				break;
			}
			xorcik = texts.substring(stop,stop+blockSize).toCharArray();
			buffer = xorcik;
			for (int i=0; i<xorcik.length; i++) {
				switch(i%7){
					case 0:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'\006'));
					break;
					case 1:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'\''));
					break;
					case 2:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^';'));
					break;
					case 3:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'\021'));
					break;
					case 4:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^';'));
					break;
					case 5:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'\"'));
					break;
					default:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'L'));
					break;
				}
			}
			String resultString = new String(buffer).intern();
			temp[tempIndex++] = resultString;
			stop += blockSize;
			if (stop<textLength)
				blockSize = texts.charAt(stop);
			else if (secondBlock)
				break;
			else {
				texts = "";
				stop = -1;
				blockSize = 3;
				e = '\023';
				secondBlock = true;

				textLength = texts.length();
			}
		}
		lookupStrings = temp;
		// The qualified name is needed because lookupStrings is declared later in the class, and
		// reading it by its simple name here would be an illegal forward reference.
		closingTag = ArchiveTimeStamp.lookupStrings[1];
	}

	private static final String[] lookupStrings;

	/**
	 * The arguments are passed on to XmlWriter and to the children in the order received, ident
	 * first and then encoding.
	 */
	public byte[] encodeXML(String ident, String encoding)
	{
		XmlWriter writer = new XmlWriter(ident, encoding);

		String sessionKey = DataObject.getSessionKey();

		writer.writeIndentedText(lookupStrings[0]);

		if (sessionKey == null)
			{
			if (this.uri != null)
				writer.writeAttribute(lookupStrings[2], this.uri.toASCIIString());
			
			// gmtTime and timeStampingCertificate are encoded without a null check, so both must
			// be set or a NullPointerException is thrown.
			writer.writeEndTag(initialized);
			writer.writeRawBytes(this.gmtTime.encodeXML(ident + "", encoding));
			writer.writeRawBytes(this.timeStampingCertificate.encodeXML(ident + "", encoding));
			writer.writeElement(lookupStrings[1]);
			}
		return writer.toByteArray();
	}

	public static ArchiveTimeStamp decode(Node node) throws XmlException
	{
		ArchiveTimeStamp archiveTimeStamp = new ArchiveTimeStamp();
		String sessionKey = DataObject.getSessionKey();
		archiveTimeStamp.setNode(node);

		NamedNodeMap nnm = node.getAttributes();

		// The URI attribute is optional. A value that is present but malformed is rethrown as an
		// XmlException that keeps the URISyntaxException as its cause.
		if (nnm.getNamedItem(lookupStrings[5]) != null)
			try {
				archiveTimeStamp.setURI(new URI(nnm.getNamedItem(lookupStrings[5]).getNodeValue()));
			} catch (URISyntaxException e) {
				throw new XmlException(e.getMessage(), e);
			}

		NodeList nodes = node.getChildNodes();
		
		// Because the session key is part of the loop condition, no child is read when a key is
		// present.
		for (int i = 0; (i < nodes.getLength())&&(sessionKey == null); i++)
		{
			String localName = nodes.item(i).getLocalName();
			// Text nodes and other non-element nodes, and nodes from a parse that is not
			// namespace-aware, have a null local name and are skipped.
			if (localName == null)
				continue;
			if (localName.equals(lookupStrings[4]))
				archiveTimeStamp.setGMTTime(GMTTime.decode(nodes.item(i)));
			else if (nodes.item(i).getLocalName().equals(lookupStrings[6]))
				archiveTimeStamp
						.setTimeStampingCertificate(TimeStampingCertificate
								.decode(nodes.item(i)));
		}

		// Only a node with no children at all is rejected. Text and whitespace nodes count toward
		// the length, so passing this check does not prove that a GMT time or a certificate was
		// found.
		if (nodes.getLength() == 0)
			throw new XmlException(lookupStrings[3]);

		return archiveTimeStamp;
	}

}
