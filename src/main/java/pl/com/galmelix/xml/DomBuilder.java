/*
 * Builds a single DOM document around one root element, creates and appends child elements, then
 * serialises the whole document through a default JAXP Transformer. The bytes can be returned raw
 * or turned into a String using a charset name computed once when the class loads. The factory,
 * builder and document are made in field initialisers, so they exist before any constructor body
 * runs.
 */
package pl.com.galmelix.xml;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomBuilder
{
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	/**
	 * newDocumentBuilder can throw ParserConfigurationException from this initialiser, which is
	 * why both constructors declare it.
	 */
	private DocumentBuilder builder = factory.newDocumentBuilder();
    private Document document = builder.newDocument();
    /**
     * Charset name used only by toXmlString; an unknown name makes that call throw
     * UnsupportedEncodingException.
     */
    private static final String encoding = decode("");

	/**
	 * Stays null until createRoot runs, so appendToRoot needs createRoot to be called first.
	 */
	private Element root;

	public DomBuilder() throws ParserConfigurationException
	{}

    public DomBuilder (String rootString) throws ParserConfigurationException
    {
    	this();
    	createRoot(rootString);
    }

	  
	public Document getDocument()
	{
		return this.document;
	}

	public Element getRoot()
	{
		return this.root;
	}
	
    public Element createRoot(String rootString)
    {
    	this.root = this.document.createElement (rootString);
    	// The new element becomes the document element; a DOM document accepts only one element
    	// child, so this is meant to run once per builder.
    	this.document.appendChild (this.root);
    	return this.root;
    }

    public Element createTextElement (String rootString, String content)
    {
  		Element element = this.document.createElement (rootString);
  		element.setTextContent (content);
  		return element;
  	}
  
    public Element appendToRoot(Element element)
    {
    	this.root.appendChild (element);
    	return element;
    }

	/**
	 * The parameter named root can be any element, not only the document root, which lets callers
	 * nest elements at any depth.
	 */
	public Element appendChild (Element root, Element element)
	{
	    root.appendChild (element);
	    return element;
	}

	
    public byte[] toBytes() throws TransformerException
    {
		// A new Transformer is made on each call with no output properties set, so the declaration
		// and encoding of the output follow the platform defaults.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		DOMSource source = new DOMSource(this.document);
	   
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		transformer.transform(source, new StreamResult(out));
	    
		return out.toByteArray();
	}

	public String toXmlString() throws UnsupportedEncodingException, TransformerException
	{
		return new String (this.toBytes(), encoding);
	}

	/**
	 * Each char is XORed with 78 XOR a mask chosen by its position modulo 7, so the masks repeat
	 * every seven chars; for example, chars 0 and 7 both use mask 10.
	 */
	private static String decode (String masked)
	{
		char[] chars = masked.toCharArray();
		int pos = 0;
		while (pos < chars.length) {
			int mask;
			switch (pos % 7)
				{
				case 0: mask = 10; break;
				case 1: mask = 30; break;
				case 2: mask = 48; break;
				case 3: mask = 97; break;
				case 4: mask = 112; break;
				case 5: mask = 56; break;
				default: mask = 70; break;
			}
			chars[pos] = (char) (chars[pos] ^ (78 ^ mask));
			pos++;
		}
		return new String(chars).intern();
	}

}
