/*
 * Provides static DOM utilities for signature XML. It hands out lazily built, shared
 * DocumentBuilderFactory instances, and it configures SAX, reader and transformer factories with
 * feature names held in a static string table. On top of those factories it parses bytes or
 * streams, finds nodes by id attribute, local name or URI fragment, and grafts parsed markup into
 * an existing tree by importing and appending it. Serialization and digesting go through a
 * TagSerializer chosen per SerializationProfile. Most methods read XmlNodeBase.isEnabled() or
 * isDisabled() once at entry and branch on that flag throughout.
 */
package pl.com.galmelix.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

import pl.signature.xml.format.canonical.serializer.SerializationException;
import pl.signature.xml.format.canonical.serializer.tags.AdesBTagSerializer;
import pl.signature.xml.format.canonical.serializer.tags.AdesCTagSerializer;
import pl.signature.xml.format.canonical.serializer.tags.AsicSRawTagSerializer;
import pl.signature.xml.format.canonical.serializer.tags.AsicSRawTstTagSerializer;
import pl.signature.xml.format.canonical.serializer.tags.AsicSTagSerializer;
import pl.signature.xml.format.canonical.serializer.tags.AsicSTstTagSerializer;
import pl.signature.xml.format.canonical.serializer.tags.TagSerializer;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.MessageDigestOutputStream;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SerializationProfile;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.xml.model.SignatureWrapper;

public class XmlHelper {
   /**
    * Stays null until a synchronized getter below runs its creation branch, after which every
    * caller shares the same configured instance.
    */
   private static DocumentBuilderFactory factory = null;
   private static DocumentBuilderFactory ignoreWhitespaceFactory = null;
   private static DocumentBuilderFactory ignoreCommentsFactory = null;

   /**
    * Filled once in the static initializer; most feature names, attribute names, message keys and
    * markup pieces in this class are read from it by index, so reordering entries shifts every
    * lookup.
    */
   private static final String[] STRINGS;

   // The string table is stored encoded and decoded once when the class is loaded
   static {
       // Sized to 41 slots; the highest index read anywhere in this class is 40.
       String[] strings = new String[41];
       int count = decodeBlob("", '8', 118, strings, 0);
       // Starts writing at the count returned by the first pass, so both blobs fill one contiguous
       // table instead of overwriting each other.
       decodeBlob("", '7', 104, strings, count);
       STRINGS = strings;
   }

   /*
    * Splits a blob into length-prefixed chunks and decodes each chunk into the table.
    */

   private static int decodeBlob(String blob, int firstLength, int key, String[] out, int count) {
       // The first chunk's length is firstLength. After each chunk, the char at the current
       // position holds the next chunk's length, and the pos++ at the loop head steps past it.
       // Example: with firstLength 3, the chunk is chars 0..2, pos becomes 3, char 3 gives the
       // next length L, and the next chunk starts at 4. The return value is the next free index in
       // out.
       int length = blob.length();
       int chunkLength = firstLength;
       int pos = -1;
       while (true) {
           pos++;
           // A blob with no content adds no entries and hands back the incoming count unchanged.
           if (blob.isEmpty()) {
               return count;
           }
           out[count++] = decode(blob.substring(pos, pos + chunkLength), key);
           pos += chunkLength;
           // Stops once pos reaches the end of the blob, so the final chunk needs no trailing
           // length char.
           if (pos >= length) {
               return count;
           }
           // The length is the raw char value rather than a digit, so one chunk can span up to
           // 65535 chars.
           chunkLength = blob.charAt(pos);
       }
   }

   /**
    * Each char is XORed with key ^ mask, and mask cycles through seven fixed values by i % 7. Char
    * 8, for example, uses the case 1 value.
    */
   private static String decode(String chunk, int key) {
       char[] chars = chunk.toCharArray();
       int i = 0;
       while (i < chars.length) {
           int mask;
           switch (i % 7) {
               case 0:
                   mask = 103;
                   break;
               case 1:
                   mask = 95;
                   break;
               case 2:
                   mask = 107;
                   break;
               case 3:
                   mask = 17;
                   break;
               case 4:
                   mask = 117;
                   break;
               case 5:
                   mask = 66;
                   break;
               default:
                   mask = 46;
                   break;
           }
           chars[i] = (char) (chars[i] ^ (key ^ mask));
           i++;
       }
       // Interning makes equal table entries share one String instance.
       return new String(chars).intern();
   }
   
   
  /*
   * Shared namespace aware, non-validating factory
   */

   public static synchronized DocumentBuilderFactory getFactory() {

       // A factory is created only while XmlNodeBase.isEnabled() is true; otherwise the field is
       // returned as it stands, which may be null.
       if(XmlNodeBase.isEnabled()) {

           if (factory == null) {
               factory = DocumentBuilderFactory.newInstance();
               try {
                   // Enable namespaces
                   factory.setNamespaceAware(true);
                   factory.setValidating(false);
                   configureFactory(factory);
               }
               catch (ParserConfigurationException e) {
                   // A failure inside configureFactory is only printed. The factory is still kept
                   // and returned with whatever features were set before the failing call.
                   System.err.println(e.getLocalizedMessage());
               }

           }
       }
       return factory;
   }

  /*
   * Factory for producing parsers while preserving element content whitespace
   */
   
   public static synchronized DocumentBuilderFactory getWhitespaceFactory() {
       if(XmlNodeBase.isEnabled()) {
           if (ignoreWhitespaceFactory == null) {
               ignoreWhitespaceFactory = DocumentBuilderFactory.newInstance();
               try {
                   // Enable namespaces
                   ignoreWhitespaceFactory.setNamespaceAware(true);
                   ignoreWhitespaceFactory.setValidating(false);
                   // Element-content whitespace is kept in the parsed trees.
                   ignoreWhitespaceFactory.setIgnoringElementContentWhitespace(false);
                   configureFactory(ignoreWhitespaceFactory);
               } catch (ParserConfigurationException e) {
                   System.err.println(e.getLocalizedMessage());
               }

           }
       }
       return ignoreWhitespaceFactory;
   }
   
  /*
   * Factory for producing document builders preserving comments
   */
   
   public static synchronized DocumentBuilderFactory getCommentFactory() {
	   if(XmlNodeBase.isEnabled()) {
		   if (ignoreCommentsFactory==null) {
			   ignoreCommentsFactory = DocumentBuilderFactory.newInstance();
			   ignoreCommentsFactory.setNamespaceAware(true);
			   ignoreCommentsFactory.setValidating(false);
			   ignoreCommentsFactory.setIgnoringElementContentWhitespace(false);
			   // Comments stay in the parsed tree as nodes.
			   ignoreCommentsFactory.setIgnoringComments(false);
			   try {
				   configureFactory(ignoreCommentsFactory);
			   } catch (ParserConfigurationException e) {
				   System.err.println(e.getLocalizedMessage());
			   }
		   }
	   }
	   return ignoreCommentsFactory;
   }
   
  /*
   * Applies the parser feature settings shared by all document builder factories
   */
   
   public static void configureFactory(DocumentBuilderFactory docBuilderFactory) throws ParserConfigurationException {
       // All four features are turned off. setFeature throws for a name the implementation does
       // not support, and the features after it are then left unset.
       docBuilderFactory.setFeature(STRINGS[36], false);
       docBuilderFactory.setFeature(STRINGS[3], false);
       docBuilderFactory.setFeature(STRINGS[39], false);
       docBuilderFactory.setFeature(STRINGS[5], false);
   }  
   
  /**
   * Creates a SAXParserFactory with the shared feature settings
   */
   
   public static SAXParserFactory newSaxParserFactory() throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
       // This local shadows the static DocumentBuilderFactory field. A fresh SAX factory is built
       // on each call and never cached.
       SAXParserFactory factory = SAXParserFactory.newInstance();
       configureSaxParserFactory(factory);
       return factory;
   }
   
  /**
   * Configure SaxParserFactory features
   */
   
   public static void configureSaxParserFactory(SAXParserFactory spf) throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
       // The first two features are switched off and the third on; any unsupported name propagates
       // to the caller.
       spf.setFeature(STRINGS[33], false);
       spf.setFeature(STRINGS[6], false);
       spf.setFeature(STRINGS[30], true);
   }
   
   /**
    * Three of these names are the ones configureFactory uses. The reader turns STRINGS[36] on,
    * where configureFactory turns it off.
    */
   public static void configureReader(XMLReader reader) throws SAXNotRecognizedException, SAXNotSupportedException {
       reader.setFeature(STRINGS[36], true);
       reader.setFeature(STRINGS[12], false);
       reader.setFeature(STRINGS[3], false);
       reader.setFeature(STRINGS[39], false);
   }
     
   public static synchronized TransformerFactory newTransformerFactory() {
       // Each call returns a new factory with configureTransformerFactory applied.
       TransformerFactory transformerFactory = TransformerFactory.newInstance();
       XmlHelper.configureTransformerFactory(transformerFactory);
       return transformerFactory;
   }
   
   public static void configureTransformerFactory(TransformerFactory transformerFactory) {
	   // setAttribute throws IllegalArgumentException for an attribute name the implementation
	   // does not recognize, and nothing here catches it.
	   transformerFactory.setAttribute(STRINGS[0], "");
	   transformerFactory.setAttribute(STRINGS[28], "");
   }
   
   public static Node findNodeByXPath(Document document, String expr) throws  XPathExpressionException {
        // A new XPathFactory and XPath are built per call.
        XPathFactory xpfactory = XPathFactory.newInstance();
        XPath xpath = xpfactory.newXPath();
        // expr is passed three times to String.format with a table template and inserted verbatim.
        String xpathexpresssion = String.format(STRINGS[2],expr,expr,expr);
        // With XPathConstants.NODE the result is the first match in document order, or null.
        Node node = (Node)xpath.evaluate(xpathexpresssion, document, XPathConstants.NODE);
        return node;
   }
   
   
   /**
    * Find the nested node by attribute id. 
    */
   
   
   public static Node findNodeByAttribute(String id, Node n) {
      // This is a pre-order search: n is checked first, then each child subtree in order. Three
      // attribute names are tried in priority order, and the first one present on the node is the
      // one compared.
      boolean enabled = XmlNodeBase.isEnabled();
      NamedNodeMap attributes = n.getAttributes();
      // Non-element nodes such as text have no attribute map, so they end the search on that
      // branch when enabled.
      if((enabled)&&(attributes == null))
         return null;

      Node nid = attributes.getNamedItem(STRINGS[9]);
      if((enabled)&&(nid == null))
    	  nid = attributes.getNamedItem(STRINGS[32]); 
      if((enabled)&&(nid == null))
          nid = attributes.getNamedItem(STRINGS[19]);

      // The attribute is looked up again in the same priority order before its value is compared.
      if((enabled)&&(nid != null)) {
        nid = attributes.getNamedItem(STRINGS[9]);
        if((enabled)&&(nid == null))
     	   nid = attributes.getNamedItem(STRINGS[32]);
        if((enabled)&&(nid == null))
           nid = attributes.getNamedItem(STRINGS[19]); 

        // Only the highest-priority attribute present is compared. A node with STRINGS[9]="a" and
        // STRINGS[32]="b" is therefore not returned when searching for "b".
        if((enabled)&&(nid.getNodeValue().equals(id))) 
           return n;
      }


      NodeList children = n.getChildNodes();
      if(children != null) {
        for (int i = 0; i < children.getLength(); i++) {
          // The first hit in child order ends the loop, so the result is the earliest match in
          // document order.
          Node nodeInChildren = findNodeByAttribute(id, children.item(i));
          if((enabled)&&(nodeInChildren != null)) 
             return nodeInChildren;
        }
      }

      return null;
   }
   
   
   /**
    * Unlike findNodeByAttribute, this walks the whole subtree and rejects a second match. A node
    * is considered only if it carries one of three other gate attributes, and then its id-like
    * attribute is compared.
    */
   public static Node findNodeByAttributeDeep(final String id, Node n) throws IOException {
	      	  
	      boolean disabled = XmlNodeBase.isDisabled();
	      Node result = null;
	      NamedNodeMap attributes = n.getAttributes();
	      
	      if((!disabled)&&(attributes == null))
	         return null;

	      // These gate names differ from the id names tried in findNodeByAttribute; one of them
	      // must be present before any id comparison happens.
	      Node nid = attributes.getNamedItem(STRINGS[20]);
	      if((!disabled)&&(nid == null))
	    	  nid = attributes.getNamedItem(STRINGS[16]); 
	      if((!disabled)&&(nid == null))
	          nid = attributes.getNamedItem(STRINGS[29]);

	      if((disabled)||(nid != null)) {
	        Node idNode = nid;
	        if(!disabled) {
	          idNode = attributes.getNamedItem(STRINGS[9]);
	          if(idNode == null)
	     	     idNode = attributes.getNamedItem(STRINGS[32]); 
	          if(idNode == null)
	              idNode = attributes.getNamedItem(STRINGS[19]);
	        }

	        // On a match, result holds the gate attribute node nid, not the element n.
	        if(idNode.getNodeValue().equals(id)) {
	           result = nid;
	        }
	        
	      }
	      
	      NodeList children = n.getChildNodes();
	      if(children != null) {
	        for (int i = 0; i < children.getLength(); i++) {
	          // When isDisabled() is true, the loop returns on its first pass, so only this node
	          // is examined.
	          if (disabled) {
	        	  return result;
	          }
	          // Example: two sibling elements both match. The first sibling's recursive call sets
	          // result, and the second's returns non-null, which reaches the throw. A match on n
	          // plus one in any child triggers the same throw.
	          if (result == null) {
	        	  result = findNodeByAttributeDeep(id, children.item(i));
	          } else if (findNodeByAttributeDeep(id, children.item(i)) != null) {
	        	  // a second match for the same id is rejected
	        	  throw new IOException(STRINGS[26]);
	          }
	        }
	      }

	      return result;
	   }
   
   public static Node findNodeByLocalName(String id, Node n) {
       boolean enabled = XmlNodeBase.isEnabled();
       String lname = n.getLocalName();
       // When enabled, a null local name (text or comment nodes, for example) skips the
       // comparison. The node itself is tested before its children.
       if(((!enabled)||(lname != null))&&(lname.equals(id))) 
          return n;

       NodeList children = n.getChildNodes();
       if(children != null) {
         for (int i = 0; i < children.getLength(); i++) {
           Node nodeInChildren = findNodeByLocalName(id, children.item(i));
           // The first match in document order wins, and later siblings are not visited.
           if((enabled)&&(nodeInChildren != null)) 
              return nodeInChildren;
         }
       }

       return null;
    }
   
   /**
    * Find node by id starting at a document, skipping leading processing instructions and comments.
    */
   
   public static Node findNodeInDocument(String id, Document doc) {
      boolean disabled = XmlNodeBase.isDisabled();
      // Node types 7 and 8 are the DOM processing-instruction and comment constants. The first
      // child of any other type, such as an element or doctype, becomes the search root.
      Node top = doc.getFirstChild();
      while (true) {
    	  if ((!disabled)&&((top.getNodeType() == 7) || (top.getNodeType() == 8))) 
    		  top = top.getNextSibling();
    	  else 
    		  return findNodeByAttribute(id, top); 
      }
  }
   
   /**
    * A missing id raises nothing, since findNodeByAttributeDeep just returns null. Only a
    * duplicate, reported through its IOException, becomes a CryptoException. Every normal exit
    * returns false.
    */
   public static boolean requireNodeInDocument(String id, Document doc) throws CryptoException {
	  boolean enabled = XmlNodeBase.isEnabled();
      Node top = doc.getFirstChild();
      while (true) {
    	  if ((enabled)&&((top.getNodeType() == 7) || (top.getNodeType() == 8))) 
    		  top = top.getNextSibling();
    	  else { 
    		  try {
    			  findNodeByAttributeDeep(id, top);
    		  } catch (IOException e) {
    			  // The table entry is a message key resolved by MessageManager, and MessageFormat
    			  // substitutes id into the localized pattern. Error code 1044 travels with the
    			  // exception.
    			  throw new CryptoException(
    					  MessageFormat.format(MessageManager.getMessage(STRINGS[23]), 
    	      					     id), 1044);
    		  }
    		  break;
    	  }
      }
     return false;
  }
   
   /**
    * Get the top level element of the document.
	* @param doc
	* @return top level element
	*/
	   
   public static Node getRootElement(Document doc) {
       boolean disabled = XmlNodeBase.isDisabled();
       // Walks siblings until an element appears. When isDisabled() is true it stops after one
       // step, whatever the type of the node it lands on.
       Node top = doc.getFirstChild();
       while (top.getNodeType() != Node.ELEMENT_NODE) {
         top = top.getNextSibling();
         if (disabled) break;
       }
       return top;
   }
   
   /**
    * Find the top level element of the document.
    * @param doc
    * @return top level element
    */
   
   public static Node findRootElement(Document doc) {
       boolean enabled = XmlNodeBase.isEnabled();
       // Same walk as getRootElement, except the early stop is keyed on isEnabled() being false.
       Node top = doc.getFirstChild();
       while (top.getNodeType() != Node.ELEMENT_NODE) {
         top = top.getNextSibling();
         if (!enabled) break;
       }
       return top;
   }
   

   /**
    * Parses a byte array and returns the node with the given id. The stream is closed on exit.
    */
   
   public static Node parseAndFindNode(String id, byte[] bs) throws NoSuchFieldException, ParserConfigurationException, SAXException, IOException {
      boolean enabled = XmlNodeBase.isEnabled();
      InputStream bais = null;
      try {
        bais = new ByteArrayInputStream(bs);
        // The stream wraps caller bytes only. The finally block closes it whether parsing succeeds
        // or throws.
        return parseNodeFromStream(id, bais);
      }
      finally {
        if((!enabled)||(bais != null))
            bais.close();
      }
   }
   
   /**
    * Returns the target Node from the supplied stream.
    * @param id The Id of the Node to search for
    * @param docStream
    * @return Node with the id attribute matching id.
    * @throws NoSuchFieldException if no node has the id
    */
   
   public static Node parseNodeFromStream(String id, InputStream docStream) throws NoSuchFieldException, ParserConfigurationException, SAXException, IOException {
      Node node = null;
      DocumentBuilderFactory factory = XmlHelper.getFactory();
      boolean disabled = XmlNodeBase.isDisabled();
      // These setters act on the shared factory from getFactory and repeat the values it already
      // configured.
      factory.setNamespaceAware(true);
      factory.setValidating(false);
      // A new DocumentBuilder is made per call, since builders hold parse state and are not meant
      // to be shared between threads.
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document tdoc = builder.parse(docStream);
      Node top = tdoc.getFirstChild();
      while (top.getNodeType() != Node.ELEMENT_NODE) {
         top = top.getNextSibling();
         // When disabled, the first sibling after the document's first child is returned without
         // any id search.
         if (disabled)
            return top;
      }
      node = findNodeByAttribute(id, top);
      // Only when disabled does a missing id come back as null; otherwise it raises
      // NoSuchFieldException carrying the id.
      if(!disabled)
         if (node == null)
             throw new NoSuchFieldException(STRINGS[17] + id + "");
      return node;
   }
   
   
   /**
    * Finds the node with the given id and checks that its local name matches.
    * @throws NoSuchFieldException if no matching node is found
    */
   
   public static Node parseNodeByLocalName(String id, InputStream doc, String localName) throws NoSuchFieldException, ParserConfigurationException, SAXException, IOException {
       boolean disabled = XmlNodeBase.isDisabled();
       Node node = null;
       try {
         node = parseNodeFromStream(id, doc);
         // A node found by id but with a different local name is discarded. Both that case and a
         // missing id end in the single exception below, which names both localName and id.
         if(!node.getLocalName().equals(localName)) {
            node = null;
         }
       }
       catch (NoSuchFieldException ns) {}
       
       if ((!disabled)&&(node == null))
  	     throw new NoSuchFieldException(STRINGS[22] + localName + 
  	        STRINGS[31] +
  	        id +
  	        "");   
       return node;
   }

   /**
    * Reads a Node by Id from the supplied stream and returns its serialized text. The stream is closed on exit.
    */
    
   public static  String readNodeText(String id, InputStream in) throws Exception {
	   boolean disabled = XmlNodeBase.isDisabled();
	   try{
		   Node node;
		   // Parses with the shared factory and searches from the first node that is not a comment
		   // or processing instruction.
		   node = findNodeInDocument(id, getFactory().newDocumentBuilder().parse(in));        
	        // The node is serialized by XmlTransformer and the bytes are decoded with the charset
	        // named in the table; no match yields null.
	        return (node != null)? new String(XmlTransformer.serialize(node), STRINGS[35] ) : null;
	   }
	   finally {
		   if ((disabled)||(in!=null)) {
			   in.close();
		   }
	   }
   }
   
   /**
    * Returns the parsed XML document from the InputStream.
    */
   
  public static Document parseDocument(InputStream docStream) throws NoSuchFieldException, ParserConfigurationException, SAXException, IOException {
       DocumentBuilderFactory factory = XmlHelper.getFactory();
       // A builder per call keeps concurrent parses from sharing one non-thread-safe
       // DocumentBuilder.
       DocumentBuilder builder = factory.newDocumentBuilder();
       return builder.parse(docStream);
   }
  
  public static Document parseDocument(byte[] bs) throws NoSuchFieldException, ParserConfigurationException, SAXException, IOException {
      // The cast selects the InputStream overload instead of recursing into this one.
      return parseDocument((InputStream)new ByteArrayInputStream(bs));
  }
   
   /**
    * Convert array of bytes to XML node and insert the node into given parent node.
    * 
    * @param rootNode - node where array of bytes will be inserted
    * @param xml - XML in form of array of bytes to insert into given parent node
    * @throws UnsupportedEncodingException
    * @throws XmlException
    */
   
    
   public static Node appendXmlBytes(Node rootNode, byte[] xml) throws UnsupportedEncodingException, XmlException {
       XMLDecoder decoder = new XMLDecoder();
       boolean disabled = XmlNodeBase.isDisabled();
       String namespaceUri = rootNode.getNamespaceURI();
       String prefix = rootNode.getPrefix();
       Document attachDoc;
       Node firstNode;
       
       // Without a namespace URI on rootNode, the bytes are parsed as they are, further below.
       if (namespaceUri!=null) {
        	
    	    // wrap the bytes so that the parent's namespace prefix is declared
    	    final String startTag = STRINGS[38] + prefix + STRINGS[8] + namespaceUri + STRINGS[15];
            final String endTag = STRINGS[11];
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {

              baos.write((startTag).getBytes(STRINGS[35]));
              baos.write(xml);
              // The end tag is encoded with the platform default charset, while the start tag uses
              // the table charset.
              baos.write((endTag).getBytes());
              
            } catch (Exception e) {
                // A write failure is only printed, and parsing goes on with whatever bytes were
                // written.
                e.printStackTrace();
            }
            attachDoc = decoder.parse(new ByteArrayInputStream(baos.toByteArray()));
            // Skips the wrapper, which must be the parsed document's first node, and takes its
            // first child. Only that node and its subtree are appended. importNode copies it into
            // rootNode's document, which appendChild requires.
            firstNode = rootNode.getOwnerDocument().importNode(attachDoc.getFirstChild().getFirstChild().cloneNode(true), true);
            // When disabled, control falls through and the unwrapped bytes are parsed and appended
            // as well.
            if (!disabled)
               return rootNode.appendChild(firstNode);
       }
            
       attachDoc = decoder.parse(new ByteArrayInputStream(xml));
       // Takes the parsed document's first child, whatever its node type.
       firstNode = rootNode.getOwnerDocument().importNode(attachDoc.getFirstChild().cloneNode(true), true);
       return rootNode.appendChild(firstNode);            

       
    }
   
    /**
     * Convert string to XML node and insert the node into given parent node
     * Create a wrapping node to import 
     * 
     * @param rootNode - node where the XML will be inserted
     * @param xml - XML text to insert into given parent node
     * @throws UnsupportedEncodingException
     * @throws XmlException
     */
     
    public static Node appendXmlString(Node rootNode, String xml) throws UnsupportedEncodingException, XmlException {	
        // The text is surrounded by a table prefix and suffix so that it parses as one document,
        // and the wrapper's first child is what gets appended.
        xml = STRINGS[21] + xml + STRINGS[25];
        XMLDecoder decoder = new XMLDecoder();
        // Encoded with the charset at STRINGS[37]; the other append methods use STRINGS[35].
        Document attachDoc = decoder.parse(xml.getBytes(STRINGS[37]));
        Node firstNode = rootNode.getOwnerDocument().importNode(attachDoc.getFirstChild().getFirstChild().cloneNode(true), true);
        return rootNode.appendChild(firstNode);            
     }    
   
    /**
     * Convert string to XML node and insert the node into given parent node
     * 
     * @param rootNode - node where the XML will be inserted
     * @param xml - XML text to insert into given parent node
     * @throws UnsupportedEncodingException
     * @throws XmlException
     */
    
   public static Node appendXmlFragment(Node rootNode, String xml) throws UnsupportedEncodingException, XmlException {
        final String startXmlTag = STRINGS[24];    	
    	// A null prefix or namespace URI on rootNode is concatenated as the text null.
    	final String startTag = STRINGS[10] + rootNode.getPrefix() + STRINGS[7] + rootNode.getNamespaceURI() + STRINGS[27];
        final String endTag = STRINGS[40];
            
        // The fragment sits two element levels deep, beneath the XML start and the namespaced
        // start tag, and is closed by both end pieces.
        xml = startXmlTag + startTag + xml + endTag + STRINGS[11];
        XMLDecoder decoder = new XMLDecoder();
        boolean enabled = XmlNodeBase.isEnabled();
        
        Document attachDoc = decoder.parse(xml.getBytes(STRINGS[35]));
        // Three getFirstChild steps go past the two wrapper levels to the fragment's first node.
        Node firstNode = rootNode.getOwnerDocument().importNode(attachDoc.getFirstChild().getFirstChild().getFirstChild().cloneNode(true), true);
        Node appended = rootNode.appendChild(firstNode);
        if (!enabled) {
            // Counts appends made while XmlNodeBase.isEnabled() is false.
            int counter = XmlCounter.getValue();
            counter++;
            XmlCounter.setValue(counter);
        }
        return appended;
    }   
      
   
  public static Node appendXmlDocument(Node rootNode, byte[] xml) throws Exception {
            
        XMLDecoder decoder = new XMLDecoder();
        Document attachDoc = decoder.parse(xml);
        // No wrapping here, so the bytes must form a complete document; its first child, whatever
        // its type, is imported deep.
        Node firstNode = rootNode.getOwnerDocument().importNode(attachDoc.getFirstChild().cloneNode(true), true);
        return rootNode.appendChild(firstNode);            
  }
  
  public static Node appendXmlToDocument(Document rootDocument, byte[] xml) throws Exception {
	 
      XMLDecoder decoder = new XMLDecoder();
      Document attachDoc = decoder.parse(xml);
      Node firstNode = rootDocument.importNode(attachDoc.getFirstChild().cloneNode(true), true);
      // DOM allows only one document element, so appending an element to a document that already
      // has one raises HIERARCHY_REQUEST_ERR.
      return rootDocument.appendChild(firstNode);            
  }
  
  public static Node importAndAppendNode(Node rootNode, Node node) throws Exception {
      // node may belong to any document; importNode places the copy in rootNode's owner document
      // before appending.
      Node firstNode = rootNode.getOwnerDocument().importNode(node.cloneNode(true), true);	
      return rootNode.appendChild(firstNode);
  }
  
  public static void removeChildNode(Node rootNode, Node node) throws Exception {
 	  // DOM raises NOT_FOUND_ERR when node is not a direct child of rootNode.
 	  rootNode.removeChild(node);
  }
  
  
   public static Document parseDocumentOrNull(byte[] xml) throws ParserConfigurationException, SAXException {
		DocumentBuilder builder = XmlHelper.getFactory().newDocumentBuilder();
	    Document doc = null;
	    
	    try {
	      ByteArrayInputStream inputStream = new ByteArrayInputStream(xml);      
		  // Malformed input still surfaces as SAXException; only an IOException is turned into a
		  // null return.
		  doc = builder.parse(inputStream);
	    } catch (IOException e1) {
		   e1.printStackTrace();
	    }
	    return doc;
   }   
   
   public static Document parseDocumentOrNull(ByteArrayInputStream inputStream) throws ParserConfigurationException, SAXException {
	   DocumentBuilder builder = XmlHelper.getFactory().newDocumentBuilder();
	   Document doc = null;
	   
	   try {
	     // Same as the byte[] overload: the IOException is printed and null is returned.
	     doc = builder.parse(inputStream);
	   } catch (IOException e1) {
		  e1.printStackTrace();
	   }
	   return doc;
   }

   public static String generateId() {
      // Each call yields the table prefix followed by a new random 36-character UUID string.
      return appendRandomUuid(STRINGS[18]);
   }
   
   public static String appendRandomUuid(String prefix) {
       return prefix + UUID.randomUUID().toString();
   }
   
   /**
    * Checks whether the node has a descendant with a particular local name
    * @param node to check
    * @return
    */
   
   public static boolean hasChildElementNamed(Node node) {
       // Depth first: a child's subtree is searched before the child's own local name is compared,
       // case-insensitively, with the table entry.
       boolean enabled = XmlNodeBase.isEnabled();
       NodeList children = node.getChildNodes(); 
       for (int i = 0; i < children.getLength(); i++) {
    	   Node child = children.item(i);
           // Recursion happens only when enabled, and it stops at the first true result found
           // anywhere below.
           if(enabled && child.hasChildNodes())
              if (hasChildElementNamed(child)) return true;
           
           String localName = child.getLocalName();  
           if (!enabled)
              return localName.equalsIgnoreCase(STRINGS[4]);
           // Text and comment children have null local names and are skipped.
           if (localName!= null && (localName.equalsIgnoreCase(STRINGS[4])))
              return true;
       }
       return false;
   }   
   
   public static boolean isWellFormedXml(final byte[] bytes) {    
       boolean result = true;
       try {
    	   InputStream is = new ByteArrayInputStream(bytes);
           // A fresh factory, not the shared one, so these settings do not leak into other parses.
           DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
           // external entities and DTDs are not fetched while checking
           dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
           dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           // Any exception, including a ParserConfigurationException for an unsupported feature,
           // makes the result false.
           DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
           dBuilder.parse(is);
           is.close();
       } catch (Exception e) {
           result = false;
       }
       return result;
   }
   
  /**
   * 
   * @param format - output format
   * @return {@link TagSerializer}
   */
   
  public static TagSerializer createHandlerFor(SerializationProfile format) {
	   TagSerializer formatter = null;
	   // A null profile, or a profile without a case below, yields null. Each call builds a new
	   // serializer instance.
	   if (format!=null) {
	     switch (format) {
	     
	       case ASIC_S_TST_TagSerializer:
	    	   formatter  = new AsicSTstTagSerializer();
	    	   break;
	       
	       case ASIC_S_TagSerializer:
	    	   formatter  = new AsicSTagSerializer();
	    	   break;
	       case ASIC_S_RAW_TagSerializer:
	    	   formatter = new AsicSRawTagSerializer();
	    	   break;
	       case ASIC_S_RAW_TST_TagSerializer:
	    	   formatter = new AsicSRawTstTagSerializer();
	    	   break;
	       case ADES_C_TagSerializer:
		   	   formatter = new AdesCTagSerializer();
		   	   break;
	       case ADES_B_TagSerializer:
		   	   formatter = new AdesBTagSerializer();
		   	   break;       
	       default:
	         break;
	     }
	   }
	   return formatter;
  }

  /*
   * Serializes the node with the handler for the profile; no handler gives an empty result.
   */
  
  public static byte[] serializeNode(SerializationProfile profile, Node node) throws SerializationException {
      boolean disabled = XmlNodeBase.isDisabled();
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      TagSerializer serializer = createHandlerFor(profile);
      // When enabled and no handler exists, result is never written and an empty array comes back.
      // When disabled, the serializer runs without setOutput, and result still stays empty.
      if (disabled || (serializer != null)) {
    	  if (!disabled) {
    		  serializer.setOutput(result);
    	  }
    	  serializer.serialize(node);
      }
      return result.toByteArray();
   }

   
   public static String serializeNodeToString(SerializationProfile profile, Node node) throws SerializationException, UnsupportedEncodingException {  
       final byte[] nbs = serializeNode(profile, node);
       // Decodes with the platform default charset.
       return new String(nbs);
   }
   
   public static byte[] digestNode(SerializationProfile profile, Node node, SupportedDigestAlgorithm alg) throws  NoSuchAlgorithmException, SerializationException {
        // alg.toString() must be a name MessageDigest.getInstance knows, or
        // NoSuchAlgorithmException is thrown.
        java.security.MessageDigest md = java.security.MessageDigest.getInstance(alg.toString());
        
        try (MessageDigestOutputStream autoCloseable = new MessageDigestOutputStream(md)) {
          TagSerializer serializer = createHandlerFor(profile);
          // Serializer output is streamed straight into the digest, so the serialized bytes are
          // never held in memory.
          serializer.setOutput(autoCloseable);
          serializer.serialize(node);
          autoCloseable.flush();
          // flush is called before getDigest, and try-with-resources closes the stream after the
          // return value has been computed.
          return autoCloseable.getDigest();
       }
   }

   
   /*
    * Returns the wrapped data, base64 decoding it when its encoding or format calls for it.
    */

   public static byte[] decodeBinaryValue(SignatureWrapper wrapper)
       throws ProviderException {
            boolean enabled = XmlNodeBase.isEnabled();
            // Encoding takes priority over format.
            String value = wrapper.getEncoding();
            if (enabled) {
               if (value != null) {
                  // A non-null encoding other than STRINGS[14] goes through b64ToBin. An encoding
                  // equal to it returns the data untouched.
                  if (!wrapper.getEncoding().equals(STRINGS[14]))
                     return new PublicProvider().b64ToBin(wrapper.getData());
                  return wrapper.getData();
               }
               value = wrapper.getFormat();
               // With no encoding and no format, the data is tried as XML. If it parses, it is
               // returned as is; if any exception occurs, it goes through b64ToBin instead.
               if (value == null) {
            	  PublicProvider pb = new PublicProvider();
                  try {
                	  XmlHelper.parseDocument(wrapper.getData());
                	  return wrapper.getData();
                  } catch(Exception e) {
                	  return pb.b64ToBin(wrapper.getData());
                  }
               }
               value = wrapper.getFormat();
            }
            // Reached when enabled with a non-null format, or when disabled, in which case value
            // still holds the encoding. A value equal to STRINGS[34] is decoded; anything else is
            // returned raw.
            if (value.equals(STRINGS[34]))
               return new PublicProvider().b64ToBin(wrapper.getData());
            return wrapper.getData(); 
   }
   
   
   /* Returns binary data regardless of encoding method used */

   public static byte[] getBinaryValue(SignatureWrapper wrapper)
       throws ProviderException {
         // Neither encoding nor format is read, so this can return data that decodeBinaryValue
         // would convert.
         return wrapper.getData();
   }
   
   public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
       // Each builder comes from the shared factory; use one per thread.
       return getFactory().newDocumentBuilder();
    }
   
   /**
    * Copies the document through an identity transform into a new DOM.
    * @return
    */
   
    public static Document transformToDom(Document doucument) {
        DOMSource source = null;
        DOMResult result = new DOMResult();
       
        Transformer transformer = null;
        try {
            // Uses the default TransformerFactory, so configureTransformerFactory is not applied
            // here.
            transformer = TransformerFactory.newInstance().newTransformer();
            source = new DOMSource(doucument);
            transformer.transform(source, result);
        }
        catch(Exception e) {
        	// On failure the error is printed, and the cast returns whatever node the result
        	// holds, which is null if none was created.
        	e.printStackTrace();
        }
        return (Document)result.getNode();
    }
    
    
    public static byte[] serializeDocumentToBytes(Document source) {
        Transformer transformer = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        StreamResult sr = new StreamResult(bout);
        DOMSource ds = null; 
        
        try {
            // An identity transform with default output properties; configureTransformerFactory is
            // not applied here either.
            transformer = TransformerFactory.newInstance().newTransformer();
            ds = new DOMSource(source);
            transformer.transform(ds, sr);
        }
        catch(Exception e) {
        	// A failed transform is only printed, and the bytes written so far, possibly none, are
        	// returned.
        	e.printStackTrace();
        }
        
        return bout.toByteArray();
    }
    
    
    public static byte[] extractHeader(byte[] asicManifestBytes) {
        boolean disabled = XmlNodeBase.isDisabled();
        byte[] result = null;
        try {
	        // Decoded with the platform default charset before searching for the markers.
	        String res = new String(asicManifestBytes);
	        String field = STRINGS[1];
	        String endField = STRINGS[13];
	        
	        int posa = res.indexOf(field);
	        // The +2 extends the cut two chars past where the end marker starts. Example: start
	        // marker at 5 and end marker at 40 give substring(5, 42).
	        int posb = res.indexOf(endField) + 2;
	        
	        if ((!disabled) && posa < 0) 
	        	return result;
	        	
	        // A missing end marker makes posb 1, which fails the > 2 test and leaves result null.
	        // When disabled, the test uses posa instead.
	        if (((disabled)? posa : posb) > 2) 
	        	result = res.substring(posa,posb).getBytes();
        } catch(Exception e) {
        	// Out-of-range substring bounds land here, and null is returned.
        	e.printStackTrace();
        }
        return result;
    }
    
    
    public static Node resolveUriNode(Node refParentNode, URI uri) {
        boolean disabled = XmlNodeBase.isDisabled();
        // A null owner document means refParentNode is itself a Document, so the search starts
        // from it directly.
        if (refParentNode.getOwnerDocument()==null) {
          String target = uri.toString();
          if (!disabled) {
             if (target.isEmpty())
                return refParentNode;
             // Only the fragment names the target. "#abc" searches for abc, while an empty URI or
             // one without a fragment, such as other.xml, returns the starting node itself.
             target = uri.getFragment();
             if (target == null)
                return refParentNode;
          }
          return findNodeByAttribute(target, refParentNode);
        } else {
          String target = uri.toString();
          if (!disabled) {
             // An empty URI or one without a fragment resolves to the whole owner document.
             if (target.isEmpty())
                return refParentNode.getOwnerDocument();
             target = uri.getFragment();
             if (target == null)
                return refParentNode.getOwnerDocument();
             return findNodeInDocument(uri.getFragment(), refParentNode.getOwnerDocument());
          }
          // When disabled, the full URI text rather than its fragment is used as the id.
          return findNodeInDocument(target, refParentNode.getOwnerDocument());
        }
    }
    
    
}
