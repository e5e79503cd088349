/*
 * Carries a trusted-list info wrapper, a Context and a service wrapper, each reached through a
 * getter and setter, and serialises an element whose names come from a two-entry static string
 * table. encodeXML builds an XmlWriter from its two arguments and opens the tag from entry 0 with
 * the inherited initialized value. It then passes entry 1 to writeElement and returns the writer's
 * bytes. The table and constantText, which is entry 1, are set when the class loads.
 */
package pl.com.galmelix.xml.tasks;

import pl.com.galmelix.trust.Context;
import pl.com.galmelix.trust.TlInfoWrapper;
import pl.com.galmelix.trust.TsServiceWrapper;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

public class TrustedListInformation
  extends AbstractXmlNode
{
  public static final String constantText;
  private TlInfoWrapper tlInfoWrapper;
  /**
   * The field type is Context even though its getter and setter call it a service provider
   * wrapper; callers pass and receive a Context.
   */
  private Context tsServiceProviderWrapper;
  private TsServiceWrapper tsServiceWraper;
  private static final String[] decodedStrings;
  
  public TlInfoWrapper getTlInfoWrapper()
  {
    return tlInfoWrapper;
  }
  
  public void setTlInfoWrapper(TlInfoWrapper paramTlInfoWrapper)
  {
    tlInfoWrapper = paramTlInfoWrapper;
  }
  
  public Context getTsServiceProviderWrapper()
  {
    return tsServiceProviderWrapper;
  }
  
  public void setTsServiceProviderWrapper(Context paramContext)
  {
    tsServiceProviderWrapper = paramContext;
  }
  
  public TsServiceWrapper getTsServiceWraper()
  {
    return tsServiceWraper;
  }
  
  public void setTsServiceWraper(TsServiceWrapper paramTsServiceWrapper)
  {
    tsServiceWraper = paramTsServiceWrapper;
  }
  
  public byte[] encodeXML(String paramString1, String paramString2)
  {
    XmlWriter localXmlWriter = new XmlWriter(paramString1, paramString2);
    
    localXmlWriter.writeStartTag(decodedStrings[0], initialized);
    localXmlWriter.writeElement(decodedStrings[1]);
    return localXmlWriter.toByteArray();
  }
  
  static
  {
    String[] arrayOfString = new String[2];
    int i = 0;
    String str = "";
    int n = str.length();
    // The first chunk is 22 chars long; each later chunk's length is the char just before it, and
    // j skips that char before the next substring.
    char c = '\026';
    int j = 0;
    // length-prefixed encrypted chunks
    for (;;)
    {
      if (str.isEmpty()) {
          break;
      }
      char[] arrayOfChar = str.substring(j, j + c).toCharArray();
      int k = 0;
      do
      {
        int mask;
        switch (k % 7)
        {
        case 0: 
          mask = 126;
          break;
        case 1: 
          mask = 82;
          break;
        case 2: 
          mask = 122;
          break;
        case 3: 
          mask = 100;
          break;
        case 4: 
          mask = 34;
          break;
        case 5: 
          mask = 102;
          break;
        default: 
          mask = 91;
          break;
        }
        // Key 29 is combined with the position's mask; position 3, for example, uses 29 ^ 100 =
        // 121.
        arrayOfChar[k] = ((char)(arrayOfChar[k] ^ (29 ^ mask)));
        k++;
      } while (k < arrayOfChar.length);
      arrayOfString[i++] = new String(arrayOfChar).intern();
      if ((j += c) >= n) {
        break;
      }
      c = str.charAt(j);
      j++;
    }
    decodedStrings = arrayOfString;
    constantText = decodedStrings[1];
  }
}
