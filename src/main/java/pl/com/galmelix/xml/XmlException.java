/*
 * Exception type for the XML layer, based on CryptoException, that always reports error code 1200.
 * It also holds one static AbstractXmlNode array that all instances share and that is read or
 * replaced through static accessors.
 */
package pl.com.galmelix.xml;

import pl.com.galmelix.crypto.common.utils.CryptoException;

public class XmlException extends CryptoException
{
	private static final long serialVersionUID = -3782678832044232375L;
	private int code = 1200;
	@Override
	public int getCode() { return code; }
    /**
     * Static, so all threads and exception instances share one array rather than each exception
     * having its own.
     */
    private static AbstractXmlNode[] holders;
	
    static
	{
		if(XmlException.getHolders() != null)
			XmlException.setHolders(new AbstractXmlNode[1]);
	}

	public XmlException(String s)
	{
		super(s);
	}

	public XmlException(String s, Throwable throwable)
	{
		super(s, throwable);
	}

	public static void setHolders(AbstractXmlNode[] holders)
	{
		XmlException.holders = holders;
	}
	
	public static AbstractXmlNode[] getHolders()
	{
		return holders;
	}
}
