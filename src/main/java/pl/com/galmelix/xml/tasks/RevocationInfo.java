package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class RevocationInfo extends AbstractXmlNode
{
	public static final String TAG_NAME;
	
	private static final String[] strings;
	
	// Decodes the encrypted string constants: each part is prefixed by its length
	// and XOR-ed with the block key and a table indexed by position % 7
	static
	{
		String[] decoded = new String[5];
		int count = 0;
		String[] sources = { "", "" };
		for(int block = 0; block < sources.length; block++)
		{
			String t = sources[block];
			int key = block == 0 ? 83 : 65;
			int length = '\u000e';
			int pos = -1;
			while(true)
			{
				pos++;
				if (t.isEmpty()) {
					break;
				}
				char[] chars = t.substring(pos,pos + length).toCharArray();
				int c = 0;
				do
				{
					char c2 = chars[c];
					switch(c % 7)
					{
					case 0:
						chars[c] = (char) (c2 ^ (key ^ 90));
						break;
					case 1:
						chars[c] = (char) (c2 ^ (key ^ 9));
						break;
					case 2:
						chars[c] = (char) (c2 ^ (key ^ 112));
						break;
					case 3:
						chars[c] = (char) (c2 ^ (key ^ 102));
						break;
					case 4:
						chars[c] = (char) (c2 ^ (key ^ 75));
						break;
					case 5:
						chars[c] = (char) (c2 ^ (key ^ 107));
						break;
					default:
						chars[c] = (char) (c2 ^ (key ^ 92));
						break;
					}
					c ++;
				}
				while(c < chars.length);
				decoded[count ++] = new String(chars).intern();
				pos += length;
				if(pos >= t.length())
					break;
				length = t.charAt(pos);
			}
		}
		strings = decoded;
		TAG_NAME = strings[3];
	}
	
	private CRL crl;
	
	private OCSPResponse ocspResponse;
	
	public CRL getCrl()
	{
		return crl;
	}
	
	public OCSPResponse getOcspResponse()
	{
		return ocspResponse;
	}
	
	public void setCrl(CRL crl)
	{
		this.crl = crl;
	}
	
	public void setOcspResponse(OCSPResponse ocspResponse)
	{
		this.ocspResponse = ocspResponse;
	}
	
	public byte[] encodeXML(String expectedEncoding,String baseIndentation)
	{
		XmlWriter builder = new XmlWriter(expectedEncoding,baseIndentation);
		String sessionKey = DataObject.getSessionKey();
		builder.writeStartTag(strings[0],initialized);
		if (sessionKey == null && crl != null)
		{
			builder.writeRawBytes(crl.encodeXML(expectedEncoding + "",baseIndentation));
		}
		if (ocspResponse != null)
		{
			builder.writeRawBytes(ocspResponse.encodeXML(expectedEncoding + "",baseIndentation));
		}
		builder.writeElement(strings[3]);
		return builder.toByteArray();
	}
	
	public static RevocationInfo decode(Node domInfoNode) throws XmlException
	{
		RevocationInfo revocationInfo;
		String session;
		revocationInfo = new RevocationInfo();
		session = DataObject.getSessionKey();
		revocationInfo.setNode(domInfoNode);
		NodeList nodes = domInfoNode.getChildNodes();
		// only the first CRL or OCSP response child is decoded
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (session != null)
				break;
			if (nodes.item(i).getLocalName() != null)
			{
				if (nodes.item(i).getLocalName().equals(strings[4]))
				{
					revocationInfo.setCrl(CRL.decode(nodes.item(i)));
					break;
				}
				if (nodes.item(i).getLocalName().equals(strings[2]))
				{
					revocationInfo.setOcspResponse(OCSPResponse.decode(nodes.item(i)));
					break;
				}
			}
		}
		if (nodes.getLength() == 0)
			throw new XmlException(strings[1]);
		return revocationInfo;
	}
	
}
