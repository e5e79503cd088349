package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class VerifyingCertificate extends DataObject
{
	public static final String tagName;

	public VerifyingCertificate()
	{
		super();
	}

	/**
	 * Encodes this object resulting in a byte array containing a XML representation of that object.
	 *
	 * @param   prefix
	 *              result document's namespace prefix
	 * @param   uri
	 *              namespace uri
	 * @return  The input data object byte array encoded
	 */
	public byte[] encodeXML(String prefix,String uri)
	{
		return super.encodeXML(strings[0],prefix,uri);
	}

	/**
	 * Decodes a XML document node representing a data object and returns the resulting object.
	 *
	 * @param      node  input DOM {@link Node}
	 * @return     The {@link DataObject} object encoded in input node
	 */
	public static VerifyingCertificate decode(Node node) throws XmlException
	{
		VerifyingCertificate data=new VerifyingCertificate();
		data.setNode(node);
		NodeList nodeList=node.getChildNodes();
		for(int inx=0;inx<nodeList.getLength();inx++)
		{
			String name;
			if((name=nodeList.item(inx).getLocalName())!=null&&name.equals(strings[4]))
			{
				URI uri=URI.decode(nodeList.item(inx));
				data.setURI(uri);
				break;
			}
			if((name=nodeList.item(inx).getLocalName())!=null&&name.equals(strings[2]))
			{
				Base64Binary base64Binary=Base64Binary.decode(nodeList.item(inx));
				data.setBase64Binary(base64Binary);
				break;
			}
		}
		if(nodeList.getLength()==0) throw new XmlException(strings[1]);
		return data;
	}

	private static final String[] strings;
	// Decodes the obfuscated string table: each chunk is preceded by its length character
	static
	{
		String[] list=new String[5];
		int list_inx=0;
		String file="";
		int file_len=file.length();
		char increment=(char)20;
		int key=75;
		boolean lastFile=false;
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
				bytes[bytes_inx]^=key^(bytes_inx%7==0?58:bytes_inx%7==1?26:bytes_inx%7==2?22:bytes_inx%7==3?11:bytes_inx%7==4?56:bytes_inx%7==5?64:32);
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
			increment=(char)20;
			offset=-1;
			key=66;
			lastFile=true;
		}
		strings=list;
		tagName=strings[3];
	}
}
