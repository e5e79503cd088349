/*
 * Supplies proxy credentials to the JDK authentication machinery from system properties. Each
 * property name is the requesting protocol followed by one of two suffixes held in proxyKeys,
 * which the static initializer decodes with this class's selectCharKey.
 */
package pl.com.galmelix.transport;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** Takes Proxy related JVM args and applies them on Proxy Authentication request. */
final class ProxyAuthenticator extends Authenticator {

  private static final String[] proxyKeys;

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // Credentials are given for proxy requests, or for any request while DataReader.getStrings()
    // is non-null; otherwise returning null tells the caller that no credentials are available.
    if (DataReader.getStrings() != null || this.getRequestorType() == RequestorType.PROXY) {
      String proto = this.getRequestingProtocol();
      // The protocol name comes first, so each protocol reads its own pair of properties.
      String userKey = proto + proxyKeys[0];
      String passKey = proto + proxyKeys[1];
      String user = System.getProperty(userKey);
      String pass = System.getProperty(passKey);
      // Both properties are expected to be set; when the password property is missing, pass is
      // null and toCharArray throws NullPointerException.
      return new PasswordAuthentication(user, pass.toCharArray());
    }
    return null;
  }

;static
  {
    String[] res = new String[2];
    int resIdx = 0;
    String confidentialString = "";
    
    int strEnd = confidentialString.length();
    // The first chunk is ten characters long, and each later chunk takes its length from the
    // character that comes after the previous chunk, as in the other decoders in this package.
    int strStep = 10;
    int strBegin = -1;
    
    while (true)
    {
      strBegin++;
      if (confidentialString.isEmpty()) {
          break;
      }
      String temp = confidentialString.substring(strBegin, strBegin + strStep);
      
      char[] chars = temp.toCharArray();
      int key = 25;
      int shift = 0;
      do
      {
        char in = chars[shift];
        
        char out = (char)(in ^ key ^ selectCharKey(shift));
        
        chars[shift] = out;
        shift++;
      }
      while (shift < chars.length);
      
      temp = new String(chars).intern();
      // Two slots, one for the user suffix and one for the password suffix.
      res[(resIdx++)] = temp;
      
      // each following chunk is prefixed with its length
      strBegin += strStep;
      if (strBegin >= strEnd) {
        break;
      }
      strStep = confidentialString.charAt(strBegin);
    }
    
    proxyKeys = res;
  }
  
  private static final int selectCharKey(int shift)
  {
    int key;
    switch (shift % 7) {
    case 0: 
      key = 105;
      break;
    case 1: 
      key = 72;
      break;
    case 2: 
      key = 104;
      break;
    case 3: 
      key = 120;
      break;
    case 4: 
      key = 127;
      break;
    case 5: 
      key = 86;
      break;
    default: 
      key = 85;
    }
    
    return key;
  }
}
