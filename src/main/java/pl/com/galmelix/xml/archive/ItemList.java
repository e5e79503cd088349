package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class ItemList extends AbstractXmlNode
{
	public static final String TAG;
	
	private ArrayList<String> values;
	
	public ArrayList<String> getValues() 
	{
		return values;
	}

	public void setValues(ArrayList<String> values) 
	{
		if(values != null)
			this.values = values;
	}
	
	public ItemList()
	{
		values = new ArrayList<String>();
	}
	
	public static ItemList parse(Node node) throws Exception
	{
		if(!node.getLocalName().equals(STRINGS[0]))
			throw new XmlException(STRINGS[1]);
		
		ItemList valuesList = new ItemList();
		ArrayList<String> values = new ArrayList<String>();
		
		NodeList nodeList = node.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			String localName = nodeList.item(i).getLocalName();
			if(localName != null && localName.equals(STRINGS[4]))
			{
				values.add(nodeList.item(i).getTextContent());
			}
		}
		
		valuesList.setValues(values);
		return valuesList;
	}
	
	public byte[] serialize(String header, String charset)
	{
		XmlWriter xmlWriter = new XmlWriter(header, charset);
		
		xmlWriter.writeStartTag(STRINGS[2], initialized);
		
		for(String value : values)
		{
			xmlWriter.writeStartTag(STRINGS[3], initialized);
			xmlWriter.writeText(value);
			xmlWriter.writeElement(STRINGS[5]);
	    }
		
	    xmlWriter.writeElement(STRINGS[2]);
	    
	    return xmlWriter.toByteArray();
	}
	
	private static final String[] STRINGS;
	
	static
	{
		String[] strings = new String[6];
		int count = unpack(strings, 0, "", '\u001c', 52);
		unpack(strings, count, "", '\u0003', 121);
		STRINGS = strings;
		TAG = STRINGS[2];
	}
	
	/**
	 * Decodes length-prefixed, XOR-masked string constants from a packed string
	 * into out, starting at count; returns the new count.
	 */
	private static int unpack(String[] out, int count, String packed, int firstLength, int key)
	{
		int length = firstLength;
		int pos = -1;
		while(true)
		{
			pos++;
			if (packed.isEmpty()) {
				return count;
			}
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			int k = 0;
			do
			{
				chars[k] = (char) (chars[k] ^ (key ^ mask(k)));
			}
			while(++k < chars.length);
			out[count++] = new String(chars).intern();
			pos += length;
			if(pos >= packed.length())
				return count;
			length = packed.charAt(pos);
		}
	}
	
	private static int mask(int index)
	{
		switch(index % 7)
		{
			case 0: return 45;
			case 1: return 71;
			case 2: return 46;
			case 3: return 107;
			case 4: return 8;
			case 5: return 44;
			default: return 28;
		}
	}
}
