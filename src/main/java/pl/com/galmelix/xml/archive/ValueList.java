/*
 * Reads one DOM element into a list of strings. parse checks the element's local name and collects
 * the text content of each child with a given local name, in document order. There is no serialize
 * here, and the names come from the STRINGS table that the static block fills.
 */
package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

public class ValueList extends AbstractXmlNode
{
	public static final String TAG;
	
	private ArrayList<String> values;
	
	public ValueList()
	{
		values = new ArrayList<String>();
	}
	
	public ArrayList<String> getValues() 
	{
		return values;
	}

	/**
	 * Stores the given reference as it is, null included, and getValues returns that same list.
	 */
	public void setValues(ArrayList<String> values) 
	{
		this.values = values;
	}
	
	private static final String[] STRINGS;
	
	static
	{
		String[] strings = new String[4];
		int count = unpack(strings, 0, "", '\u0011', 104);
		unpack(strings, count, "", '.', 127);
		STRINGS = strings;
		TAG = STRINGS[3];
	}
	
	public static ValueList parse(Node node) throws Exception
	{
		if(!node.getLocalName().equals(STRINGS[0]))
			throw new XmlException(STRINGS[2]);
		
		ValueList valueList = new ValueList();
		ArrayList<String> values = new ArrayList<String>();
		
		NodeList nodeList = node.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			String localName = nodeList.item(i).getLocalName();
			// The null check skips text and comment children; duplicates are kept, and an element
			// with no matching children gives an empty list.
			if(localName != null && localName.equals(STRINGS[1]))
			{
				values.add(nodeList.item(i).getTextContent());
			}
		}
		
		valueList.setValues(values);
		return valueList;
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
				// Each char is XORed with key^mask(k), and mask repeats every 7 chars, so index 9
				// uses case 2.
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
			case 0: return 85;
			case 1: return 1;
			case 2: return 18;
			case 3: return 82;
			case 4: return 5;
			case 5: return 57;
			default: return 92;
		}
	}
}
