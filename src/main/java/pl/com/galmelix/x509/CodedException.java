/*
 * Carries a numeric code with a CryptoException message and returns it from getCode, and keeps a
 * static handler array that other classes in this package read to choose their code path.
 */
package pl.com.galmelix.x509;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.xml.AbstractXmlNode;

public class CodedException extends CryptoException {

	private static final long serialVersionUID = -3782678832044781375L;
	private int code2 = 0;
	private static AbstractXmlNode[] handlers;

	static {
		if (getHandlers() != null) {
			setHandlers(new AbstractXmlNode[1]);
		}
	}

	@Override
	public int getCode() {
		return this.code2;
	}
	
	public CodedException(String message, int aCode) {
		super(message);
		this.code2 = aCode;
	}

	public static void setHandlers(AbstractXmlNode[] handlers) {
		CodedException.handlers = handlers;
	}

	public static AbstractXmlNode[] getHandlers() {
		return handlers;
	}
 
}
