/*
 * Models one verifying-task element built from a properties part, an ordered list of signature
 * containers and an optional attachment map and attachments. decode dispatches each child element
 * by local name to the matching part decoder and stores the result. encodeXML writes the parts
 * back through an XmlWriter in a fixed order, and each part supplies its own encoded bytes. Names
 * and messages are read by index from the strings table that the static block builds when the
 * class loads.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * This Class represents <b><code>MakeVerifyingTask</code></b> XML element.
 * It contains MakeVerifyingTaskProperties structure, list of SignatureContainers, an optional attachment map
 * and optional attachments
 */
public class MakeVerifyingTask extends AbstractXmlNode
{
      /**
       * Set to strings[3], the same name encodeXML writes to close the element.
       */
      public static final String endTag;
      /**
       * Stays null until it is set or decoded; encodeXML dereferences it without a check, so it
       * must be present before encoding.
       */
      private MakeVerifyingTaskProperties properties;
   /**
    * Raw list that decode fills in document order; any element that is not a SignatureContainer
    * makes getSignatureContainers throw ArrayStoreException.
    */
   private ArrayList signatureContainers;
      /**
       * Optional; while null, encodeXML omits this part.
       */
      private Attachments attachments;
      /**
       * Optional, like attachments; while null, encodeXML omits the map.
       */
      private AttachmentMap attachmentMap;

   /**
    * Decoded names and messages, referred to by fixed index in encodeXML and decode.
    */
   private static final String[] strings;
   
   
   public MakeVerifyingTask()
   {
            properties = null;
            signatureContainers = new ArrayList();
            attachments = null;
            attachmentMap = null;
         }


   /**
    * Returns list (ArrayList) of SignatureContainers
    * @return  list (ArrayList) of SignatureContainers
    */
   public ArrayList getSignatureContainerList()
   {
            // Returns the list object itself, so containers a caller adds here are the ones
            // encodeXML writes.
            return signatureContainers;
         }


   /**
    * Returns MakeVerifyingTaskProperties object
    * @return  MakeVerifyingTaskProperties object
    */
   public MakeVerifyingTaskProperties getMakeVerifyingTaskProperties()
   {
            return properties;
         }


   /**
    * Sets MakeVerifyingTaskProperties object
    * @param properties  MakeVerifyingTaskProperties object
    */
   public void setMakeVerifyingTaskProperties(MakeVerifyingTaskProperties properties)
   {
            // decode also calls this, so when a properties child repeats, the later one replaces
            // the earlier.
            this.properties = properties;
         }


   /**
    * Returns array of SignatureContainers
    * @return  Array of SignatureContainers
    */
   public SignatureContainer[] getSignatureContainers()
   {
            // The array is sized to the list, so toArray fills and returns it; an empty list
            // yields a zero-length array.
            SignatureContainer[] sa = new SignatureContainer[signatureContainers.size()];
            return (SignatureContainer[])signatureContainers.toArray(sa);
         }


   /**
    * Returns optional attachments
    * @return Attachments object
    */
   public Attachments getAttachments()
   {
            return attachments;
         }


   /**
    * Sets optional attachments
    * @param attachments Attachments object
    */
   public void setAttachments(Attachments attachments)
   {
            // Passing null leaves the attachments out of later encodings.
            this.attachments = attachments;
         }


   /**
    * Returns optional AttachmentMap object
    * @return  optional AttachmentMap object
    */
   public AttachmentMap getAttachmentMap()
   {
            return attachmentMap;
         }


   /**
    * Sets optional AttachmentMap object
    * @param attachmentMap  AttachmentMap object
    */
   public void setAttachmentMap(AttachmentMap attachmentMap)
   {
            // Passing null leaves the map out of later encodings.
            this.attachmentMap = attachmentMap;
         }


   /**
    * Encodes the object to an xml document
    * @param indent The indentation
    * @param encoding The encoding of the xml document
    */
   public byte[] encodeXML(String indent,
         String encoding)
   {
            XmlWriter w = new XmlWriter(indent, encoding);
                        
            String sessionKey = null;
            sessionKey = DataObject.getSessionKey();
            // Start tag with the inherited initialized flag; the nested parts are appended as raw
            // bytes, each encoded with the unchanged indent.
            w.writeStartTag(strings[2], this.initialized);

            // Properties always come first; a null properties field throws NullPointerException
            // here, before anything else is appended.
            w.writeRawBytes(properties.encodeXML(indent + "", encoding));

            // Containers are written in list order, which after decode matches document order.
            SignatureContainer[] asc = getSignatureContainers();
            for (int i = 0; i < asc.length; i++)
            {
               w.writeRawBytes(asc[i].encodeXML(indent + "", encoding));
               if (sessionKey != null)
                  break;
            }

            if (sessionKey == null)
               if (attachmentMap != null)
                  w.writeRawBytes(attachmentMap.encodeXML(indent + "", encoding));
                  
            // Attachments follow the map, so the output order is properties, containers, map,
            // attachments, whatever order decode encountered them in.
            if (attachments != null)
                  w.writeRawBytes(attachments.encodeXML(indent + "", encoding));
               
            // Closes with strings[3]; the writer's buffer then holds the complete element.
            w.writeElement(strings[3]);
            return w.toByteArray();
         }



   /**
    * Decodes an MakeVerifyingTask element of the xml document into a JAVA object
    * @param n  MakeVerifyingTask DOM node
    * @return  MakeVerifyingTask object
    * @exception  XmlException    Document contains wrong data
    */
   public static MakeVerifyingTask decode(Node n)
         throws    XmlException
   {
            String sessionKey = null;
            sessionKey = DataObject.getSessionKey();
            // The fresh object starts with null properties, an empty container list and no
            // optional parts, and decode fills only what the children supply.
            MakeVerifyingTask mvt = new MakeVerifyingTask();

            // Keeps the DOM node on the object before its children are read.
            mvt.setNode(n);
            NodeList nl = n.getChildNodes();

            for (int i = 0; i < nl.getLength(); i++)
            {
               if (sessionKey != null)
                  break;
               // Children with no local name, such as text nodes, are skipped; unrecognised
               // element names are ignored.
               if (nl.item(i).getLocalName() != null)
               {
                  if (nl.item(i).getLocalName().equals(strings[4]))
                  {
                     // Properties, map and attachments go through setters, so the last child of
                     // each name wins, whereas containers accumulate.
                     MakeVerifyingTaskProperties mvtp = MakeVerifyingTaskProperties.decode(nl.item(i));
                     mvt.setMakeVerifyingTaskProperties(mvtp);
                  }
                  else if (nl.item(i).getLocalName().equals(strings[1]))
                  {
                     SignatureContainer sc = SignatureContainer.decode(nl.item(i));
                     mvt.signatureContainers.add(sc);
                  }
                  else if (nl.item(i).getLocalName().equals(strings[0]))
                  {
                     AttachmentMap am = AttachmentMap.decode(nl.item(i));
                     mvt.setAttachmentMap(am);
                  }
                  else if (nl.item(i).getLocalName().equals(strings[5]))
                  {
                     Attachments a = Attachments.decode(nl.item(i));
                     mvt.setAttachments(a);
                  }
               }
            }
            


            // Only an element with no child nodes fails, with strings[6]; nothing checks that
            // properties were found, so a decoded task can have null properties and fail only when
            // encoded.
            if (nl.getLength() == 0)
               throw new XmlException(strings[6]);

            return mvt;
         }



   /**
    * Builds the strings table by reading length-prefixed chunks from encoded text, XORing each
    * character with a key combined with a seven-step position mask, interning the result and
    * storing it at the next index.
    */
   static
   {
            // decodes the string table
            String[] decoded = new String[7];
            int count = 0;
            String encoded = "";
            int length = "".length();
            // Length in characters of the current chunk; each later length is taken as a char from
            // the encoded text.
            char chunkLength = '\r';
            int pos = -1;
outer:
            while (true)
            {
               // The first chunk of each outer pass uses key 86; the chunks that follow in the
               // inner loop use key 51.
               int key = 86;
               pos++;
               if (encoded.isEmpty()) {
                   strings = decoded;
                   endTag = strings[3];
                   break;
               }
               String chunk = encoded.substring(pos, pos + chunkLength);
               int stage = -1;
               while (true)
               {
                  char[] chars = chunk.toCharArray();
                  int k = 0;
                  while (k < chars.length) {
                     int mask;
                     // The mask depends on the position modulo seven; for example, k = 10 gives 10
                     // % 7 = 3, so mask 84, and under key 86 each such character is XORed with 86
                     // ^ 84 = 2.
                     switch (k % 7)
                     {
                        case 0:
                           mask = 94;
                           break;
                        case 1:
                           mask = 6;
                           break;
                        case 2:
                           mask = 44;
                           break;
                        case 3:
                           mask = 84;
                           break;
                        case 4:
                           mask = 26;
                           break;
                        case 5:
                           mask = 112;
                           break;
                        default:
                           mask = 18;
                           break;
                     }
                     chars[k] = (char)(chars[k] ^ (key ^ mask));
                     k++;
                  }

                  // Interning lets equal names share one String instance across classes.
                  String value = (new String(chars)).intern();
                  switch (stage)
                  {
                     case 0:
                        decoded[count++] = value;
                        // pos advances past the chunk; if more text remains, the char at pos is
                        // the next chunk's length, and the pos++ that follows skips it.
                        if ((pos += chunkLength) < length)
                        {
                           chunkLength = encoded.charAt(pos);
                           break;
                        }
                        strings = decoded;
                        endTag = strings[3];
                        break outer;
                     default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < length)
                        {
                           chunkLength = encoded.charAt(pos);
                           continue outer;
                        }
                        // Switches to a second encoded source by resetting the length, a new chunk
                        // size and pos -1, so the next pos++ starts at index 0.
                        encoded = "";
                        length = "".length();
                        chunkLength = '\013';
                        pos = -1;
                        break;
                  }
                  key = 51;
                  pos++;
                  if (encoded.isEmpty()) {
                      break;
                  }
                  chunk = encoded.substring(pos, pos + chunkLength);
                  stage = 0;
               }
            }
         }
}
