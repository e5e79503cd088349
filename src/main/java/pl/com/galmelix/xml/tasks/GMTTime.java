package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class GMTTime extends SignatureElement
{
	public static final String defaultValue;

	public GMTTime()
	{
	}

	public byte[] encodeXML(String id, String charsetName)
	{
		return this.serialize(labels[0], id, charsetName);
	}

	public static GMTTime decode(Node node) throws XmlException
	{
		String sessionKey = DataObject.getSessionKey();
		String localName = node.getLocalName();
		if (!localName.equals(labels[2]))
		{
			throw new XmlException(labels[1]);
		}
		GMTTime gmtTime = new GMTTime();
		gmtTime.setNode(node);
		Node nodeValue = node.getChildNodes().item(0);
		if (sessionKey == null && nodeValue != null)
		{
			gmtTime.setValue(XmlTransformer.identity(nodeValue.getNodeValue()));
		}
		else
		{
			gmtTime.setValue("");
		}
		return gmtTime;
	}

	private static final String[] labels;

	// decodes the obfuscated label table
	static
	{
		String[] decoded = new String[3];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0007';
		int pos = -1;
		int key = 77;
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
						salt = 104;
						break;
					case 1:
						salt = 65;
						break;
					case 2:
						salt = 15;
						break;
					case 3:
						salt = 77;
						break;
					case 4:
						salt = 58;
						break;
					case 5:
						salt = 125;
						break;
					default:
						salt = 105;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ salt));
				n++;
			}
			while (n < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= dataLength)
			{
				break;
			}
			chunkLength = data.charAt(pos);
		}
		labels = decoded;
		defaultValue = labels[2];
	}

}
