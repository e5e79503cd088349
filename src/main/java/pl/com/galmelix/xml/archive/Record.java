/*
 * Maps one DOM element to a Record and back. parse checks the element's local name, reads an
 * optional boolean attribute into enabled, and hands known child elements to the ItemList, Options
 * and Notes parse methods. serialize writes the element through an XmlWriter and splices in the
 * bytes that the items and notes children produce. The static block fills the STRINGS table, which
 * supplies the tag and attribute names, before any method runs.
 */
package pl.com.galmelix.xml.archive;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Record extends AbstractXmlNode
{		
	public static final String TAG;
	public static final String ITEMS_TAG;
	
	/**
	 * Defaults to false, and serialize writes the attribute only when it is true, so a missing
	 * attribute and an explicit false read back the same.
	 */
	private boolean enabled = false;
	private ItemList items;
	private Options options;
	private Notes notes;
	private Node node;
	
	@Override
	public Node getNode() 
	{
		return node;
	}

	@Override
	public void setNode(Node node)
	{
		this.node = node;	
	}

	public boolean isEnabled() 
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}
	
	public ItemList getItems() 
	{
		return items;
	}
	
	public void setItems(ItemList items) 
	{
		this.items = items;
	}
	
	public Options getOptions() 
	{
		return options;
	}
	
	public void setOptions(Options options) 
	{
		this.options = options;
	}
	
	public Notes getNotes() 
	{
		return notes;
	}
	
	public void setNotes(Notes notes) 
	{
		this.notes = notes;
	}
	
	public static Record parse(Node node) throws Exception
	{
		if(!node.getLocalName().equals(STRINGS[2]))
			throw new XmlException(STRINGS[6]);
		
		Record record = new Record();
		record.setNode(node);
		
		// new Boolean(String) yields true only for "true" in any letter case, so any other value
		// leaves enabled false.
		Node enabled = node.getAttributes().getNamedItem(STRINGS[3]);
		if(enabled != null)
			record.setEnabled(new Boolean(enabled.getNodeValue()));
		
		NodeList nodeList = node.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			String localName = nodeList.item(i).getLocalName();
			// Text and comment children have no local name and are skipped.
			if(localName == null)
				continue;
			
			// If a child name repeats, the last one parsed replaces the earlier object.
			if(localName.equals(STRINGS[7]))
				record.setItems(ItemList.parse(nodeList.item(i)));
			else if(localName.equals(STRINGS[5]))
				record.setOptions(Options.parse(nodeList.item(i)));
			else if(localName.equals(STRINGS[1]))
				record.setNotes(Notes.parse(nodeList.item(i)));
		}
		
		record.setNode(node);
		
		return record;
	}
	
	public byte[] serialize(String header, String charset)
	{
		XmlWriter xmlWriter = new XmlWriter(header, charset);
		
		xmlWriter.writeIndentedText(STRINGS[0]);
		// The attribute goes between the indented text and writeEndTag, and only when enabled is
		// true.
		if(enabled)
			xmlWriter.writeAttribute(STRINGS[3], Boolean.toString(enabled));
		xmlWriter.writeEndTag(initialized);
		
	    // Each child serializes itself with the same header and charset, and its bytes are copied
	    // in as they are, items before notes.
	    if(items != null)
	    	xmlWriter.writeRawBytes(items.serialize(header, charset));
	    
	    // options are not written out
	    if(options != null)
	    {
	    }
	    
	    if(notes != null)
	    	xmlWriter.writeRawBytes(notes.serialize(header, charset));
	    
	    xmlWriter.writeElement(STRINGS[0]);
	    
	    return xmlWriter.toByteArray();
	}
	
	private static final String[] STRINGS;
	
	static
	{
		String[] strings = new String[8];
		// The second call continues at the count the first call returned, so both calls fill one
		// array in order.
		int count = unpack(strings, 0, "", '\t', 96);
		unpack(strings, count, "", '&', 13);
		STRINGS = strings;
		ITEMS_TAG = STRINGS[4];
		TAG = STRINGS[0];
	}
	
	/**
	 * Decodes length-prefixed, XOR-masked string constants from a packed string
	 * into out, starting at count; returns the new count.
	 */
	private static int unpack(String[] out, int count, String packed, int firstLength, int key)
	{
		int length = firstLength;
		// Starting at -1 lets pos++ land on 0 for the first segment, whose length is firstLength;
		// for later segments pos++ steps past the length character read at the end of the loop.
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
			case 0: return 84;
			case 1: return 101;
			case 2: return 60;
			case 3: return 64;
			case 4: return 94;
			case 5: return 105;
			default: return 26;
		}
	}
}
