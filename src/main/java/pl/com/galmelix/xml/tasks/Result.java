package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.SignatureElement;

public class Result extends SignatureElement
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
		for (int block = 0; block < sources.length; block++)
		{
			String source = sources[block];
			int key = block == 0 ? 9 : 115;
			int length = block == 0 ? '\u0004' : '\u0006';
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
					switch (c % 7)
					{
						case 0:
							chars[c] = (char) (c2 ^ (key ^ 18));
							break;
						case 1:
							chars[c] = (char) (c2 ^ (key ^ 86));
							break;
						case 2:
							chars[c] = (char) (c2 ^ (key ^ 84));
							break;
						case 3:
							chars[c] = (char) (c2 ^ (key ^ 10));
							break;
						case 4:
							chars[c] = (char) (c2 ^ (key ^ 75));
							break;
						case 5:
							chars[c] = (char) (c2 ^ (key ^ 94));
							break;
						default:
							chars[c] = (char) (c2 ^ (key ^ 32));
							break;
					}
					c++;
				}
				while (c < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += length;
				if (pos >= source.length())
					break;
				length = source.charAt(pos);
			}
		}
		strings = decoded;
		TAG_NAME = strings[3];
	}
	
	private String code;
	
	public Result() {}
	
	public Result(String resultText,int code)
	{
		value = resultText;
		this.code = Integer.toString(code);
	}
	
	public String getCode()
	{
		return code;
	}
	
	public void setCode(String code)
	{
		this.code = code;
	}
	
	public byte[] encodeXML(String expectedEncoding,String baseIndentation)
	{
		String sessionKey = DataObject.getSessionKey();
		XmlWriter builder = new XmlWriter(expectedEncoding,baseIndentation);
		builder.writeIndentedText(strings[3]);
		String text = code;
		if (sessionKey == null)
		{
			if (code != null)
			{
				builder.writeAttribute(strings[2],code);
			}
			builder.writeEndTag(valid);
			text = value;
		}
		if (text != null)
		{
			builder.writeEscaped(value);
		}
		builder.writeElement(strings[3]);
		return builder.toByteArray();
	}
	
	public static Result decode(Node domNode) throws XmlException
	{
		String sessionKey = DataObject.getSessionKey();
		if (domNode.getLocalName().equals(strings[1]))
		{
			Result result = new Result();
			result.setNode(domNode);
			NamedNodeMap attributes = domNode.getAttributes();
			Node codeNode = attributes.getNamedItem(strings[0]);
			Node valueNode = codeNode;
			if (sessionKey == null)
			{
				if (codeNode != null)
				{
					result.setCode(attributes.getNamedItem(strings[2])
									  .getNodeValue());
				}
				valueNode = domNode;
			}
			domNode = valueNode.getChildNodes().item(0);
			if (sessionKey == null && domNode != null)
				result.setValue(XmlTransformer.identity(domNode.getNodeValue()));
			else
				result.setValue("");
			
			return result;
		}
		throw new XmlException(strings[4]);
	}
	
}
