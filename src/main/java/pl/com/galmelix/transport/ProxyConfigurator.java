/*
 * Writes proxy settings into JVM system properties from up to two proxy URLs and a credentials
 * string, then installs a ProxyAuthenticator as the default Authenticator. For each given URL it
 * stores the host, the port and a two-part split of the user info. The property names come from
 * the keys table, which the static initializer fills once through decodeStrings.
 */
package pl.com.galmelix.transport;

import java.net.Authenticator;
import java.net.URL;

public class ProxyConfigurator {
	/**
	 * At least one URL is required, and a null URL leaves its own properties as they were. The
	 * default Authenticator is cleared before any property changes and is set again only at the
	 * end.
	 */
	public static synchronized void applyProxy (URL proxy, URL proxyHeaderToUse, String proxyCredentials) throws IllegalArgumentException {
		if (proxy == null && proxyHeaderToUse == null) {
			throw new IllegalArgumentException(keys[9]);
		}
		Authenticator.setDefault(null);
		System.clearProperty(keys[6]);
		setSystemProperty (keys[1], proxyCredentials);
		if (proxy != null) {
			setSystemProperty (keys[7], proxy.getHost());
			setSystemProperty (keys[5], String.valueOf (proxy.getPort() >= 0 ? proxy.getPort() : proxy.getDefaultPort()));
			
			String usrinfo = proxy.getUserInfo();
			usrinfo = usrinfo != null ? proxy.getUserInfo() : "";
			String tx[] = usrinfo.split("", 2);
			setSystemProperty (keys[2], tx[0]);
			// With no second part the property is passed null, which clears it, so a value from an
			// earlier call does not remain.
			setSystemProperty (keys[8], (tx.length > 1) ? tx[1] : null);
		}
		if (proxyHeaderToUse != null) {
			setSystemProperty (keys[4], proxyHeaderToUse.getHost());
			setSystemProperty (keys[0], String.valueOf (proxyHeaderToUse.getPort() >= 0 ? proxyHeaderToUse.getPort() : proxyHeaderToUse.getDefaultPort()));
			String usrinfo = proxyHeaderToUse.getUserInfo();
			usrinfo = usrinfo != null ? proxyHeaderToUse.getUserInfo() : "";
			String tx[] = usrinfo.split("", 2);
			setSystemProperty (keys[3], tx[0]);
			setSystemProperty (keys[10], (tx.length > 1) ? tx[1] : null);				
		}
		Authenticator.setDefault(new ProxyAuthenticator());
	}
	
	/**
	 * A null or whitespace-only value removes the property instead of storing an empty one.
	 */
	private static void setSystemProperty (String key, String val) {
		if (val==null || val.trim().length() == 0) {
			System.clearProperty (key);
		} else {
			System.setProperty (key, val);
		}
	}
	
	private static final String[] keys;
	
	static {
		String[] decoded = new String[11];
		int pos = decodeStrings("", 15, 81, decoded, 0);
		decodeStrings("", 71, 21, decoded, pos);
		keys = decoded;
	}

	//decodes the length-prefixed segments of data into out, starting at pos; returns the next free position
	private static int decodeStrings (String data, int firstLength, int key, String[] out, int pos) {
		int[] mask = {95, 92, 31, 96, 84, 114, 97};
		// After the first segment, each segment's length is read from the single char that comes
		// just before it.
		int segLength = firstLength;
		int offset = 0;
		while (true) {
			if (data.isEmpty()) {
				return pos;
			}
			char[] chars = data.substring(offset, offset + segLength).toCharArray();
			int idx = 0;
			do {
				// Each char is XORed with key ^ mask[idx % 7], so the mask pattern repeats every
				// seven chars.
				chars[idx] = (char) (chars[idx] ^ (key ^ mask[idx % 7]));
				idx++;
			} while (idx < chars.length);
			out[pos++] = new String(chars).intern();
			offset += segLength;
			if (offset >= data.length())
				return pos;
			segLength = data.charAt(offset);
			offset++;
		}
	}
}
