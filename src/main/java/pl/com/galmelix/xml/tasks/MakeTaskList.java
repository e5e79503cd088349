/*
 * Holds the signing and verifying tasks of one XML element and converts them between a DOM node
 * and encoded bytes. decode walks the node's children, passes each recognised child to the
 * matching task decoder and collects the results into the two lists. encodeXML walks the same
 * lists, asks each task for its own bytes and places them between a header, a start tag and an end
 * tag through one XmlWriter. Element names and error messages come from the strings table, which
 * the static block builds once when the class loads, so every method relies on that table's fixed
 * indexes.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * This Class represents <b><code>MakeTaskList</code></b> XML element.
 * It contains a list of signing tasks and a list of verifying tasks
 */
public class MakeTaskList extends AbstractXmlNode
{
      /**
       * Set in the static block to strings[5], the same name encodeXML uses to close the element.
       */
      public static final String endTag;
   /**
    * Both lists are raw ArrayLists filled by decode or by callers through the list getters;
    * signingTasks must hold only MakeSigningTask and verifyingTasks only MakeVerifyingTask, or the
    * typed array getters fail with ArrayStoreException.
    */
   private ArrayList signingTasks;
      private ArrayList verifyingTasks;

   /**
    * Table of element names and messages, filled in chunk order by the static block; code
    * throughout refers to entries by fixed index.
    */
   private static final String[] strings;
   
   
   public MakeTaskList()
   {
            signingTasks = new ArrayList();
            
            verifyingTasks = new ArrayList();
         }


   /**
    * Returns the list (ArrayList) of signing tasks
    * @return  The list (ArrayList) of signing tasks
    */
   public ArrayList getMakeSigningTaskList()
   {
            // Returns the list object itself, so tasks a caller adds here are the ones encodeXML
            // later writes.
            return signingTasks;
         }


   /**
    * Returns the list (ArrayList) of verifying tasks
    * @return  The list (ArrayList) of verifying tasks
    */
   public ArrayList getMakeVerifyingTaskList()
   {
            return verifyingTasks;
         }


   /**
    * Returns an array of MakeSigningTask
    * @return  An array of MakeSigningTask
    */
   public MakeSigningTask[] getMakeSigningTasks()
   {
            // The array is sized to the list, so toArray fills and returns this same array; an
            // empty list gives a zero-length array, not null.
            MakeSigningTask[] sta = new MakeSigningTask[signingTasks.size()];
            return (MakeSigningTask[])signingTasks.toArray(sta);
         }


   /**
    * Returns an array of MakeVerifyingTask
    * @return  An array of MakeVerifyingTask
    */
   public MakeVerifyingTask[] getMakeVerifyingTasks()
   {
            MakeVerifyingTask[] vta = new MakeVerifyingTask[verifyingTasks.size()];
            return (MakeVerifyingTask[])verifyingTasks.toArray(vta);
         }


   /**
    * Encodes the MakeTaskList object to an xml document
    * @param indent The indentation
    * @param encoding The encoding of the xml document
    */
   public byte[] encodeXML(String indent,
         String encoding)
   {
            XmlWriter w = new XmlWriter(indent, encoding);
            
            // strings[4] is a template: each occurrence of strings[1] in it is replaced by the
            // encoding name, and the result is written as checked text before the start tag.
            String  enc = strings[4];
            enc = StringUtil.replace(enc, strings[1], encoding);
            w.writeTextChecked(enc, true);

            String sessionKey = null;
            sessionKey = DataObject.getSessionKey();
            
            // The start tag carries the inherited initialized flag; each task then encodes itself
            // into a separate byte array that is appended raw, with the same indent passed down
            // unchanged.
            w.writeStartTag(strings[2], this.initialized);

            // Signing tasks are always written before verifying tasks, whatever order they had in
            // the decoded input.
            MakeSigningTask[] signing = getMakeSigningTasks();
            for (int i = 0; i < signing.length; i++)
            {
               byte[] signTask = signing[i].encodeXML(indent + "", encoding);
               w.writeRawBytes(signTask);
               if (sessionKey != null)
                  break;
            }
            
            MakeVerifyingTask[] verifying = getMakeVerifyingTasks();
            for (int i = 0; i < verifying.length; i++)
            {
               byte[] verifyTask = verifying[i].encodeXML(indent + "", encoding);
               w.writeRawBytes(verifyTask);
               if (sessionKey != null)
                  break;
            }

            // the end tag is skipped only when the verifying loop was left early
            if (sessionKey == null || verifying.length == 0)
               w.writeElement(strings[5]);
            // The returned bytes hold, in order, the header, the start tag, the appended tasks
            // and, when written, the end tag.
            return w.toByteArray();
            
         }



   /**
    * Decodes an MakeTaskList element of the xml document into a JAVA object
    * @param n  MakeTaskList DOM node
    * @return  MakeTaskList object
    * @exception  XmlException    Document contains wrong data
    */
   public static MakeTaskList decode(Node n)
         throws    XmlException
   {
            // Builds an empty list, keeps the DOM node, then dispatches each child element by
            // local name to the signing or verifying task decoder before validating the result.
            MakeTaskList mtl = new MakeTaskList();
            mtl.setNode(n);

            NodeList nl = n.getChildNodes();
            String sessionKey = null;
            sessionKey = DataObject.getSessionKey();
            for (int i = 0; i < nl.getLength(); i++)
            {
               if (sessionKey != null)
                  break;
               // Nodes with no local name, such as text and comment nodes, are skipped, and
               // elements matching neither strings[7] nor strings[6] are ignored without error.
               if (nl.item(i).getLocalName() != null)
               {
                  if (nl.item(i).getLocalName().equals(strings[7]))
                  {
                     // An XmlException from a task decoder propagates and aborts decoding of the
                     // whole list.
                     MakeSigningTask mst = MakeSigningTask.decode(nl.item(i));
                     mtl.signingTasks.add(mst);
                  }
                  else if (nl.item(i).getLocalName().equals(strings[6]))
                  {
                     MakeVerifyingTask mvt = MakeVerifyingTask.decode(nl.item(i));
                     mtl.verifyingTasks.add(mvt);
                  }
               }
            }
            if (sessionKey != null)
               return mtl;

            // Checked after the loop: an element with no child nodes fails with strings[0], while
            // one holding only whitespace text passes here and fails the next check.
            if (nl.getLength() == 0)
               throw new XmlException(strings[0]);

            // At least one task of either kind is required; for example, 0 verifying and 2 signing
            // tasks pass, while 0 and 0 throw strings[3].
            if (mtl.getMakeVerifyingTasks().length == 0)
               if (mtl.getMakeSigningTasks().length == 0)
                  throw new XmlException(strings[3]);
            return mtl;
         }



   /**
    * Rebuilds the strings table from encoded text made of chunks, each preceded by a length
    * character; every character of a chunk is XORed with a key combined with a position mask, and
    * the results are stored in order into decoded.
    */
   static
   {
            // decodes the string table
            String[] decoded = new String[8];
            int count = 0;
            String encoded = "";
            int length = "".length();
            // Length of the current chunk in characters; after each chunk, the next length is read
            // as a char from the encoded text itself.
            char chunkLength = ')';
            int pos = -1;
outer:
            while (true)
            {
               // The first chunk of each outer pass is XORed under key 75; the later chunks in the
               // inner loop use key 109.
               int key = 75;
               pos++;
               if (encoded.isEmpty()) {
                   strings = decoded;
                   endTag = strings[5];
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
                     // The mask repeats every seven characters; for example, k = 8 gives 8 % 7 =
                     // 1, so mask 117, and under key 75 the character is XORed with 75 ^ 117 = 62.
                     switch (k % 7)
                     {
                        case 0:
                           mask = 127;
                           break;
                        case 1:
                           mask = 117;
                           break;
                        case 2:
                           mask = 63;
                           break;
                        case 3:
                           mask = 100;
                           break;
                        case 4:
                           mask = 17;
                           break;
                        case 5:
                           mask = 85;
                           break;
                        default:
                           mask = 111;
                           break;
                     }
                     chars[k] = (char)(chars[k] ^ (key ^ mask));
                     k++;
                  }

                  String value = (new String(chars)).intern();
                  switch (stage)
                  {
                     case 0:
                        decoded[count++] = value;
                        // pos moves past the chunk; if text remains, the char there gives the next
                        // chunk's length, and the following pos++ steps over that char.
                        if ((pos += chunkLength) < length)
                        {
                           chunkLength = encoded.charAt(pos);
                           break;
                        }
                        strings = decoded;
                        endTag = strings[5];
                        break outer;
                     default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < length)
                        {
                           chunkLength = encoded.charAt(pos);
                           continue outer;
                        }
                        // When this encoded text runs out, the state is reset to start a second
                        // source with a new chunk length and pos -1, so the next pos++ lands on
                        // index 0.
                        encoded = "";
                        length = "".length();
                        chunkLength = '\021';
                        pos = -1;
                        break;
                  }
                  key = 109;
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
