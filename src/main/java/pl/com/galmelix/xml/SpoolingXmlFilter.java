/*
 * Passes SAX events on to BaseXmlFilter, but holds back the text inside one matched element and
 * releases it just before that element closes. The element is matched by qName and by one
 * attribute value, and its text is kept as char chunks in memory. If that text grows too large, it
 * moves to a temporary file and later chunks go there as well. The flag, the chunk list, the size
 * count and the file are shared between startElement, characters and endElement, so the parser's
 * event order drives them.
 */
package pl.com.galmelix.xml;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class SpoolingXmlFilter extends BaseXmlFilter
{
	/**
	 * Each entry is a private copy of one characters() slice, kept in arrival order so that replay
	 * keeps the text in order.
	 */
	private ArrayList chunks = new ArrayList();
	final ParseContext context;
	private int bufferedSize = 0;
	/**
	 * Non-null only between an overflow and the closing tag that replays the file; while it is
	 * set, new text skips the chunk list.
	 */
	private FileReference spill = null;
	private OutputStreamWriter spillWriter = null;
	private boolean inMatchedElement = false;
	/**
	 * Stays true once set, so after the first overflow isOverflowed keeps reporting it for the
	 * rest of the parse.
	 */
	private boolean overflowed = false;

	private boolean spillEnabled = true;
	
	public SpoolingXmlFilter (ParseContext context, XMLReader xmlReader, boolean spillEnabled)
	{
		super(context, xmlReader);
		this.context = context;
		this.spillEnabled = spillEnabled;
	}

	public boolean isOverflowed ()
	{
		return this.overflowed;
	}

    @Override
    public void startElement (final String ns, final String localName, final String qName, final Attributes atts)
    throws SAXException 
    {
        // lookupStrings[2] is the attribute read here; the element matches when its qName equals
        // lookupStrings[1] and this attribute's value equals lookupStrings[0].
        String temp = atts.getValue(lookupStrings[2]);

        if(!XmlNodeBase.isEnabled())
            return;

        if (lookupStrings[1].equals(qName) && temp != null && lookupStrings[0].equals(temp)) inMatchedElement = true;

        // Each start tag, matched or not, empties the buffer and resets its size count.
        chunks.clear();
        bufferedSize = 0;

        super.startElement(ns, localName, qName, atts);
    }

    // Buffers the text of the matched element; once the buffer grows too large
    // it is moved to a temporary file.
    @Override
    public void characters (char[] ch, int start, int length) throws SAXException 
    {
        try
            {
            if(!XmlNodeBase.isDisabled())
                {
                if(inMatchedElement)
                    {
                    if (null == spill)
                        {
                        // The parser may reuse ch after this call returns, so the slice is copied
                        // instead of keeping a reference to it.
                        char[] buffered = new char[length];

                        for (int i = 0; i < length; i++) 
                            {
                            buffered[i] = ch[start + i];

                            if(XmlNodeBase.isDisabled())
                                break;
                        }
                            
                        chunks.add (buffered);
                        bufferedSize += length;

                        // The limit is 15 * 1048576 = 15,728,640 chars; with 1,000,000-char
                        // slices, the sixteenth brings the total to 16,000,000 and starts the
                        // spill.
                        if (bufferedSize > (15*1048576))
                            {
                            overflowed = true;
                            spill = new FileReference(1);
                            if(spillEnabled)
                                {
                                if (spillWriter == null) spillWriter = new OutputStreamWriter (new FileOutputStream (spill.getFile())); 
    
                                // Chunks already held are written first, so the file starts with
                                // the earliest text, followed by text written directly later on.
                                for (Iterator i = chunks.iterator(); i.hasNext();)
                                    {
                                    spillWriter.write ((char[])i.next());
        
                                    if(XmlNodeBase.isDisabled())
                                        break;
                                }
                            }
                            // Runs whether or not spilling is on, so the buffer is emptied once
                            // the file takes over.
                            chunks.clear();
                            bufferedSize = 0;
                        }
        
                    }
        
                    else if(spillEnabled)
                        spillWriter.write (ch, start, length);
                }
        
                else super.characters (ch, start, length);
            }

            else super.characters (ch, start, length);
            
        }
        
		catch(Exception e)
			{
			throw new SAXException(e); 
			}
    }

    // Replays the buffered or spilled text of the matched element before closing it.
    @Override
    public void endElement (String ns, String localName, String qName)
    throws SAXException 
    {

        try
            {
            if(!XmlNodeBase.isDisabled())
                {
                // Matching ends only at a closing tag named lookupStrings[3]; other end tags
                // inside the element leave the flag set.
                if(inMatchedElement && lookupStrings[3].equals(qName))
                    {
                    inMatchedElement = false;
                    
                    char[] replaceBytes = null;
                    
                    if (spill != null)
                        {
                        if (spillEnabled)
                            {
                            // The writer is flushed and closed before the file's text is read
                            // through spill.toString(), so everything written is included, and it
                            // is set to null so a later overflow opens a new one.
                            spillWriter.flush ();
                            spillWriter.close ();
                            spillWriter = null;
                        }
                        replaceBytes = spill.toString().toCharArray();
                        // The spilled text goes downstream as one characters call, not in the
                        // slices it arrived in.
                        super.characters (replaceBytes, 0, replaceBytes.length);
                        spill = null;
                    }

                    else for(Iterator it = chunks.iterator(); it.hasNext();)
                        {
                        replaceBytes = (char[])it.next();
        
                        super.characters(replaceBytes, 0, replaceBytes.length);
        
                        if(XmlNodeBase.isDisabled())
                            break;
        
                    }
                }
                            
            }
            
        // Runs for every end tag, matched or not, and only after any held-back text has been sent
        // on, so that text stays inside its element.
        super.endElement(ns, localName, qName);
        }

		catch(Exception e)
			{
			// I/O errors from the spill file and failures downstream are both wrapped, since SAX
			// callbacks may throw only SAXException.
			throw new SAXException(e); 
			}
    }

    /**
     * Four strings filled in the static block: the first unpack call fills slots from 0 and
     * returns the next free slot, and the second call continues from there.
     */
    private static final String[] lookupStrings;

    static 
		{
		String[] strings = new String[4];
		int count = unpack("", 10, 50, strings, 0);
		unpack("", 8, 116, strings, count);
		lookupStrings = strings;
		}

    // Splits a packed string into length-prefixed segments and decodes each one.
    private static int unpack (String packed, int firstLength, int key, String[] out, int count)
    {
        // Only the first segment's length is given by the caller; each later length is the value
        // of the one char that follows the previous segment.
        int segmentLength = firstLength;
        int pos = 0;
        while (true)
            {
            if (packed.isEmpty()) {
                return count;
            }
            out[count++] = decode(packed.substring(pos, pos + segmentLength), key);
            pos += segmentLength;
            if (pos >= packed.length())
                return count;
            segmentLength = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * The mask is chosen by position modulo 7 and XORed with the caller's key, so the same segment
     * decodes differently under each key.
     */
    private static String decode (String segment, int key)
    {
        char[] chars = segment.toCharArray();
        int pos = 0;
        while (pos < chars.length) {
            int mask;
            switch (pos % 7)
                {
                case 0: mask = 20; break;
                case 1: mask = 31; break;
                case 2: mask = 80; break;
                case 3: mask = 84; break;
                case 4: mask = 95; break;
                case 5: mask = 80; break;
                default: mask = 96; break;
            }
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            pos++;
        }
        return new String(chars).intern();
    }
}
