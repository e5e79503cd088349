package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class Format extends SignatureElement
{
	public static final String defaultValue;

	public Format()
	{
	}

	public Format(String v)
	{
		value = v;
	}

	public byte[] encodeXML(String id, String charsetName)
	{
		return this.serialize(labels[11], id, charsetName);
	}

	public static Format decode(Node node) throws XmlException
	{
		String localName = node.getLocalName();
		if (!localName.equals(labels[9]))
		{
			throw new XmlException(labels[6]);
		}
		Format format = new Format();
		format.setNode(node);
		format.setValue(XmlTransformer.identity(node.getChildNodes().item(0).getNodeValue()));
		return format;
	}

	public boolean isXAdES()
	{
		String sessionKey = DataObject.getSessionKey();
		if (sessionKey != null)
		{
			return this.value.equals(labels[13]);
		}
		return (this.value.equals(labels[13])
				|| this.value.equals(labels[4])
				|| this.value.equals(labels[8])
				|| this.value.equals(labels[10]));

	}

	public boolean isPAdES()
	{
		String sessionKey = DataObject.getSessionKey();
		if (sessionKey != null)
		{
			return this.value.equals(labels[2]);
		}
		return (this.value.equals(labels[2]) || this.value.equals(labels[12]) || this.value.equals(labels[0]) || this.value.equals(labels[7]) || this.value.equals(labels[1]));

	}

	public boolean isRSA()
	{
		String sessionKey = DataObject.getSessionKey();
		if (sessionKey != null)
		{
			return this.value.equals(labels[5]);
		}
		return (this.value.equals(labels[5]) || this.value.equals(labels[3]));
	}

	private static final String[] labels;

	// decodes the obfuscated label table
	static
	{
		String[] decoded = new String[14];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\t';
		int pos = -1;
		int key = 110;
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
						salt = 8;
						break;
					case 1:
						salt = 55;
						break;
					case 2:
						salt = 125;
						break;
					case 3:
						salt = 71;
						break;
					case 4:
						salt = 41;
						break;
					case 5:
						salt = 66;
						break;
					default:
						salt = 93;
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
			chunkLength = '\u0007';
			pos = -1;
			key = 126;
			secondPart = true;
		}
		labels = decoded;
		defaultValue = labels[11];
	}

}
