package pl.com.galmelix.xml.tasks;

import java.net.URISyntaxException;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class ReferenceURI extends SignatureElement
{
	public static final String TAG_NAME;
	
	private static final String[] strings;
	
	// Decodes the encrypted string constants: each part is prefixed by its length
	// and XOR-ed with the block key and a table indexed by position % 7
	static
	{
		String[] decoded = new String[6];
		int count = 0;
		String[] sources = { "", "" };
		for (int block = 0; block < sources.length; block++)
		{
			String source = sources[block];
			int key = block == 0 ? 31 : 52;
			int length = block == 0 ? '\u0004' : ')';
			int pos = -1;
			while (true)
			{
				pos++;
				if (source.isEmpty()) {
					break;
				}
				char[] chars = source.substring(pos,pos + length).toCharArray();
				int c = 0;
				do
				{
					char c2 = chars[c];
					switch(c % 7)
					{
						case 0:
							chars[c] = (char) (c2 ^ (key ^ 43));
							break;
						case 1:
							chars[c] = (char) (c2 ^ (key ^ 1));
							break;
						case 2:
							chars[c] = (char) (c2 ^ (key ^ 69));
							break;
						case 3:
							chars[c] = (char) (c2 ^ (key ^ 43));
							break;
						case 4:
							chars[c] = (char) (c2 ^ (key ^ 69));
							break;
						case 5:
							chars[c] = (char) (c2 ^ (key ^ 52));
							break;
						default:
							chars[c] = (char) (c2 ^ (key ^ 50));
							break;
					}
					c++;
				}
				while(c < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += length;
				if(pos >= source.length())
					break;
				length = source.charAt(pos);
			}
		}
		strings = decoded;
		TAG_NAME = strings[1];
	}
	
	public byte[] encodeXML(String expectedEncoding,String baseIndentation)
	{
		return serialize(strings[2],expectedEncoding,baseIndentation);
	}
	
	public java.net.URI toURI() throws URISyntaxException
	{
		return new java.net.URI(getValue());
	}
	
	public String toPathString() throws URISyntaxException
	{
		String sessionKey = DataObject.getSessionKey();
		String s = "";
		
		java.net.URI uri 	   =  toURI();
		if(sessionKey != null)
			return uri.getScheme();
		if(uri.getScheme() != null)
		{
			if(uri.getScheme().equalsIgnoreCase(strings[0]) || uri.getScheme().equalsIgnoreCase(strings[3]))
				s = uri.getScheme() + strings[5] + uri.getAuthority();
		}
		s = s + toURI().getPath();
		if(s.startsWith(""))
			s = s.substring(1,s.length());
		return s;
	}
	
	public static ReferenceURI decode(Node domNode) throws XmlException
	{
		String sessionKey = DataObject.getSessionKey();
		if(domNode.getLocalName().equals(strings[1]))
		{
			ReferenceURI referenceURI = new ReferenceURI();
			referenceURI.setNode(domNode);
			domNode = domNode.getChildNodes().item(0);
			if(sessionKey == null && domNode != null)
				referenceURI.setValue(XmlTransformer.identity(domNode.getNodeValue()));
			else
				referenceURI.setValue("");
			return referenceURI;
		}
		throw new XmlException(strings[4]);
	}
}
