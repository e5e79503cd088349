/*
 * Models a certificate description node and writes it as XML. The node holds a subject, issuer and
 * serial, plus optional validity dates, key usage, binary content, module serial number, slot id
 * and type attributes. A static block fills a seven-entry table from two encoded blocks and
 * publishes five of the entries as the public xml name constants. encodeXML opens a tag named by
 * its caller, writes the attributes, then appends the bytes that each child encodes. When
 * DataObject reports a session key, most of the optional attributes and children are left out.
 */
package pl.com.galmelix.xml.tasks;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

public abstract class AbstractCertificateType extends AbstractXmlNode
{
	private String certificateType = null;
	private Subject subject = null;
	private Issuer issuer = null;
	private Serial serial = null;
	private Base64Binary base64Binary = null;
	private ValidFrom validFrom = null;
	private ValidTo validTo = null;
	private KeyUsage keyUsage = null;
	private ModuleSerialNumber moduleSerialNumber = null;
	private String slotId = null;
	/**
	 * This table is shared by all instances. Slots 0, 2, 3, 4 and 6 become the xml constants, and
	 * slots 1 and 5 name the attributes that encodeXML writes.
	 */
	private static final String[] lookupStrings;
	static{
		// decodes the XOR-obfuscated lookup strings, stored in two blocks with different keys
		String temp[] = new String[7];
		int tempIndex = 0;
		String texts = "";
		char[] xorcik;
		// e is the block-wide XOR value and is replaced when decoding moves on to the second
		// block.
		int e = 'X';
		boolean secondBlock = false;
		char[] buffer;
		char encodedText;
		int textLength = texts.length();
		int blockSize = 9;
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
						xorcik[i] = (char) (encodedText^(e^'<'));
					break;
					case 1:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'Q'));
					break;
					case 2:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'3'));
					break;
					case 3:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'P'));
					break;
					case 4:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'\025'));
					break;
					case 5:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'O'));
					break;
					default:
						encodedText = xorcik[i];
						xorcik[i] = (char) (encodedText^(e^'Z'));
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
				// When the first block's text runs out, the loop restarts on the second text with
				// its own start length and its own e. secondBlock makes the next end of text stop
				// the loop.
				texts = "";
				stop = -1;
				blockSize = 6;
				e = 'a';
				secondBlock = true;

				textLength = texts.length();
			}
		}
		lookupStrings = temp;
		xmlSchema = lookupStrings[6];
		xmlLocalName = lookupStrings[4];
		xmlPrefix = lookupStrings[3];
		xmlTag = lookupStrings[0];
		xmlNamespace = lookupStrings[2];
	}
	public static final String xmlNamespace;
	public static final String xmlPrefix;
	public static final String xmlLocalName;
	public static final String xmlSchema;
	public static final String xmlTag;

	public String getSlotId()
	{
		return this.slotId;
	}

	public void setSlotId(String slotId)
	{
		this.slotId = slotId;
	}

	public ModuleSerialNumber getModuleSerialNumber()
	{
		return this.moduleSerialNumber;
	}

	public void setModuleSerialNumber(ModuleSerialNumber moduleSerialNumber)
	{
		this.moduleSerialNumber = moduleSerialNumber;
	}

	public String getCertificateType()
	{
		return this.certificateType;
	}

	public void setCertificateType(String certificateType)
	{
		this.certificateType = certificateType;
	}

	public Base64Binary getBase64Binary()
	{
		return this.base64Binary;
	}

	public void setBase64Binary(Base64Binary base64Binary)
	{
		this.base64Binary = base64Binary;
	}

	public Issuer getIssuer()
	{
		return this.issuer;
	}

	public void setIssuer(Issuer issuer)
	{
		this.issuer = issuer;
	}

	public Serial getSerial()
	{
		return this.serial;
	}

	public void setSerial(Serial serial)
	{
		this.serial = serial;
	}

	public Subject getSubject()
	{
		return this.subject;
	}

	public void setSubject(Subject subject)
	{
		this.subject = subject;
	}

	public ValidFrom getValidFrom()
	{
		return this.validFrom;
	}

	public void setValidFrom(ValidFrom validFrom)
	{
		this.validFrom = validFrom;
	}

	public ValidTo getValidTo()
	{
		return this.validTo;
	}

	public void setValidTo(ValidTo validTo)
	{
		this.validTo = validTo;
	}

	public KeyUsage getKeyUsage()
	{
		return this.keyUsage;
	}

	public void setKeyUsage(KeyUsage keyUsage)
	{
		this.keyUsage = keyUsage;
	}

	/**
	 * Builds a fresh XmlWriter on each call and returns its bytes, using the caller's nodeName for
	 * both the opening and the closing tag. Subject, issuer and serial are encoded without any
	 * check, so a NullPointerException is thrown if any of them is unset.
	 */
	public byte[] encodeXML(String nodeName, String encoding, String ident)
	{
		XmlWriter writer = new XmlWriter(encoding, ident);

		// The key is read once, so every check below sees the same value. A non-null key switches
		// the output to the reduced form.
		String sessionKey = DataObject.getSessionKey();

		writer.writeIndentedText(nodeName);
		String st = sessionKey;
		if (sessionKey == null) 
			if (this.certificateType != null)
				writer.writeAttribute(lookupStrings[1], this.certificateType);
		
		// a slot id is written when there is one; with a session key only for a certificate type
		if ((st == null ? this.slotId : this.certificateType) != null && this.slotId != null)
			writer.writeAttribute(lookupStrings[5], slotId + "");

		// Ends the start tag, so every attribute must be written before this call.
		writer.writeEndTag(initialized);
		writer.writeRawBytes(subject.encodeXML(encoding, ident));
		writer.writeRawBytes(issuer.encodeXML(encoding, ident));
		writer.writeRawBytes(serial.encodeXML(encoding, ident));
		// Key usage, the validity dates and the binary content follow in this fixed order, and
		// only when there is no session key.
		if (sessionKey == null) 
			if (this.keyUsage != null)
				writer.writeRawBytes(this.keyUsage.encodeXML(encoding, ident));
		
		if (sessionKey == null) 
			if (this.validFrom != null)
				writer.writeRawBytes(this.validFrom.encodeXML(encoding, ident));
		
		if (sessionKey == null) 
			if (this.validTo != null)
				writer.writeRawBytes(this.validTo.encodeXML(encoding, ident));
		
		if (sessionKey == null)
			if (this.base64Binary != null)
				writer.writeRawBytes(this.base64Binary.encodeXML(encoding,ident));
		
		// Without a session key, a missing module serial number, or one whose value is null,
		// closes the element early, so the module serial is encoded only when its value is
		// present.
		if (sessionKey == null)
			if (this.moduleSerialNumber == null)
				{
					writer.writeElement(nodeName);
					return writer.toByteArray();
				}
		if (sessionKey == null)
			if (this.moduleSerialNumber.getValue() == null)
				{
					writer.writeElement(nodeName);
					return writer.toByteArray();
				}
		// An empty value is skipped, so an empty string produces no module serial element.
		if (!this.moduleSerialNumber.getValue().isEmpty())
			writer.writeRawBytes(this.moduleSerialNumber.encodeXML(encoding,ident));
		writer.writeElement(nodeName);
		return writer.toByteArray();
	}

}
