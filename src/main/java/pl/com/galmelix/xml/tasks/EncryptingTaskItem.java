package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class EncryptingTaskItem extends AbstractXmlNode
{
	public static final String endTag;
	private DataToEncrypt dataToEncrypt = null;
	private EncryptedData encryptedData = null;

	public Result getResult()
	{
		return result;
	}

	public void setResult(Result result)
	{
		this.result = result;
	}

	private Result result;

	public Description getDescription()
	{
		return description;
	}

	public void setDescription(Description description)
	{
		this.description = description;
	}

	private Description description = null;
	private String id = null;

	public EncryptingTaskItem()
	{
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public DataToEncrypt getDataToEncrypt()
	{
		return dataToEncrypt;
	}

	public EncryptedData getEncryptedData()
	{
		return encryptedData;
	}

	public void setDataToEncrypt(DataToEncrypt dataToEncrypt)
	{
		this.dataToEncrypt = dataToEncrypt;
	}

	public void setEncryptedData(EncryptedData encryptedData)
	{
		this.encryptedData = encryptedData;
	}

	public static EncryptingTaskItem decode(Node node) throws XmlException
	{
		EncryptingTaskItem item = new EncryptingTaskItem();
		item.setNode(node);
		NamedNodeMap attributes = node.getAttributes();
		String sessionKey = DataObject.getSessionKey();
		Node n = attributes.getNamedItem(labels[1]);
		if (sessionKey == null)
		{
			if (n != null)
			{
				item.setId(attributes.getNamedItem(labels[1]).getNodeValue());
			}
			n = node;
		}
		NodeList nl = n.getChildNodes();
		if (sessionKey == null)
		{
			for (int i = 0; i < nl.getLength(); i++)
			{
				String localName = nl.item(i).getLocalName();
				if (localName == null)
				{
					continue;
				}
				if (localName.equals(labels[3]))
				{
					item.setDataToEncrypt(DataToEncrypt.decode(nl.item(i)));
				}
				else if (localName.equals(labels[6]))
				{
					item.setEncryptedData(EncryptedData.decode(nl.item(i)));
				}
			}
		}
		if (nl.getLength() == 0)
		{
			throw new XmlException(labels[4]);
		}
		return item;
	}

	public byte[] encodeXML(String charsetName, String version)
	{
		XmlWriter xmlWriter = new XmlWriter(charsetName, version);
		xmlWriter.writeIndentedText(labels[0]);
		xmlWriter.writeAttribute(labels[1], id);
		xmlWriter.writeEndTag(initialized);
		if (dataToEncrypt != null)
		{
			xmlWriter.writeRawBytes(dataToEncrypt.encodeXML(charsetName + "", version));
		}
		if (encryptedData != null)
		{
			xmlWriter.writeRawBytes(encryptedData.encodeXML(charsetName + "", version));
		}
		Result r = this.getResult();
		if (r != null)
		{
			xmlWriter.writeRawBytes(r.encodeXML(charsetName + "", version));
		}
		if (description != null)
		{
			xmlWriter.writeRawBytes(description.encodeXML(charsetName + "", version));
		}
		xmlWriter.writeElement(labels[2]);
		return xmlWriter.toByteArray();
	}

	private static final String[] labels;

	// decodes the obfuscated label table
	static
	{
		String[] decoded = new String[7];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0012';
		int pos = -1;
		int key = 7;
		boolean secondPart = false;
		while (true)
		{
			pos++;
			if (data.isEmpty()) {
				break;
			}
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int n = 0;
			do
			{
				int salt;
				switch (n % 7)
				{
					case 0:
						salt = 107;
						break;
					case 1:
						salt = 127;
						break;
					case 2:
						salt = 1;
						break;
					case 3:
						salt = 56;
						break;
					case 4:
						salt = 109;
						break;
					case 5:
						salt = 35;
						break;
					default:
						salt = 84;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ salt));
				n++;
			}
			while (n < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			// the remaining labels are stored in a second block under another key
			data = "";
			dataLength = data.length();
			chunkLength = '\u0002';
			pos = -1;
			key = 80;
			secondPart = true;
		}
		labels = decoded;
		endTag = labels[2];
	}

}
