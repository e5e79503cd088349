/*
 * Models an XML element carrying a true/false flag as a signature element. decode checks the
 * node's local name against a table entry, stores the first child's text via
 * XmlTransformer.identity, and sets the flag on a case-insensitive match; encodeXML serializes
 * under elementName.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class VerifyOnCRL extends SignatureElement
{
	public static final String elementName;

	/**
	 * Stays false unless decode finds a first child whose text matches.
	 */
	private boolean trueValue=false;

	public VerifyOnCRL()
	{
		super();
	}

	public boolean isTrue()
	{
		return this.trueValue;
	}

	public byte[] encodeXML(String prefix,String uri)
	{
		return super.serialize(elementName,prefix,uri);
	}

	public static VerifyOnCRL decode(Node node) throws XmlException
	{
		if(node.getLocalName().equals(strings[0]))
		{
			VerifyOnCRL instance=new VerifyOnCRL();
			instance.setNode(node);
			// Only the first child is read; without one, a fixed default value is stored and the
			// flag stays false.
			Node child=node.getChildNodes().item(0);
			if(child!=null)
			{
				String string=XmlTransformer.identity(child.getNodeValue());
				instance.setValue(string);
				if(string.equalsIgnoreCase(strings[1])) instance.trueValue=true;
				else instance.trueValue=false;
			}
			else instance.setValue(strings[2]);
			return instance;
		}
		else throw new XmlException(strings[3]);
	}

	private static final String[] strings;
	// Decodes the obfuscated string table: each chunk is preceded by its length character
	static
	{
		String[] list=new String[5];
		int list_inx=0;
		String file="";
		int file_len=file.length();
		char increment=(char)11;
		int key=51;
		boolean lastFile=false;
		// Each pass XORs a chunk with the key and an index-mod-7 value, interns and stores it; the
		// following char gives the next chunk length, and one switch to a second source and key
		// follows.
		for(int offset=-1;;)
		{
			if (file.isEmpty()) {
				break;
			}
			String substring=file.substring(++offset,offset+increment);
			char[] bytes=substring.toCharArray();
			int bytes_inx=0;
			do
			{
				bytes[bytes_inx]^=key^(bytes_inx%7==0?43:bytes_inx%7==1?104:bytes_inx%7==2?125:bytes_inx%7==3?27:bytes_inx%7==4?28:bytes_inx%7==5?19:49);
				bytes_inx++;
			}
			while(bytes_inx<bytes.length);
			substring=new String(bytes).intern();
			list[list_inx++]=substring;
			if((offset+=increment)<file_len)
			{
				increment=file.charAt(offset);
				continue;
			}
			if(lastFile) break;
			file="";
			file_len=file.length();
			increment=(char)40;
			offset=-1;
			key=60;
			lastFile=true;
		}
		strings=list;
		elementName=strings[4];
	}
}
