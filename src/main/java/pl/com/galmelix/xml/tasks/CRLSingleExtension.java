/*
 * Represents one CRL extension: a text value plus an OID name carried in an attribute. decode
 * accepts only an element named strings[0], copies attribute strings[1] into oidNameValue and the
 * first child's text into value, and otherwise throws with strings[4]. encodeXML writes
 * strings[3], the attribute strings[2], an end tag, the escaped value and a finishing element
 * strings[0]. The static block fills strings from two sources in turn, each with its own key,
 * using the chunk scheme also used in CRL.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Klasa CRLSingleExtension
 */
public class CRLSingleExtension extends SignatureElement {
    /**
     * Set to strings[0], the element name decode checks and encodeXML finishes with.
     */
    public final static String elementName;
    /**
     * Set to strings[1], the attribute decode reads the OID name from.
     */
    public final static String attributeName; 
    private static final String[]strings;

        static {
         // odszyfrowanie tablicy napisów (dwie części, każda z własnym kluczem)
         String []temp=new String[0x5];
         int x=0;
         String name="";
         int i=name.length();
         int next=0x12;
         int off2=-1;
         // The first source uses key 93 and the second key 26; both start with a chunk length of
         // 0x12.
         int key=93;
         boolean lastPart=false;
        while(true){
            if (name.isEmpty()) {
                break;
            }
            String string=name.substring(++off2, off2+next);
            char []chars=string.toCharArray();
            int j=0;
            do{
                int mask;
                switch(j%7){
                    case 0:
                        mask=91;
                        break;
                    case 1:
                        mask=49;
                        break;
                    case 2:
                        mask=49;
                        break;
                    case 3:
                        mask=82;
                        break;
                    case 4:
                        mask=44;
                        break;
                    case 5:
                        mask=112;
                        break;
                    default:
                        mask=11;
                        break;
                }
                chars[j]=(char)(chars[j]^(key^mask));
                ++j;
            }while(j<chars.length);
            string=new String(chars).intern();
            temp[x++]=string;
            // While the current source has more characters, the one at off2 gives the next chunk
            // length; after the first source ends the loop switches once to the second and stops
            // when that one is used up.
            if((off2+=next)<i){
                next=name.charAt(off2);
                continue;
            }
            if(lastPart){
                break;
            }
            name="";
            i=name.length();
            next=0x12;
            off2=-1;
            key=26;
            lastPart=true;
        }
        strings=temp;
        elementName=strings[0];
        attributeName=strings[1];
        }
    /**
     * Set from the attribute in decode or through the two-argument constructor; stays null when
     * the attribute is absent.
     */
    protected String oidNameValue;
    
    /**
     * Tworzy nową instancję klasy CRLSingleExtension
     */
    public CRLSingleExtension() {
    }
        
    /**
     * Tworzy nową instancję klasy CRLSingleExtension
     */
    public CRLSingleExtension(String value, String oidNameValue) {
        this.value = value;
        this.oidNameValue = oidNameValue;
    }
     /**
     * Tworzy obiekt CRLSingleExtension na podstawie elementu XML
     * @param node
     * @throws XmlException 
     */
    public static CRLSingleExtension decode(Node node) throws XmlException {
        final String sessionKey = DataObject.getSessionKey();

     NamedNodeMap attributeList;

        Node attribute = null;
        Node elementNode = null;
        CRLSingleExtension xmlObject;

        String elementName = node.getLocalName();
        if (elementName.equals(strings[0])){
            xmlObject = new CRLSingleExtension();
            xmlObject.setNode(node);
            
            attributeList = node.getAttributes();
            // getNamedItem returns null when the element has no such attribute, which leaves
            // oidNameValue unset.
            attribute = attributeList.getNamedItem(strings[1]);
            
            if (sessionKey == null) {
                if (attribute != null) {
                    xmlObject.setOidNameValue(attributeList.getNamedItem(strings[1]).getNodeValue());
                }
            }
            // Without a session key the text is read from the element's own children.
            elementNode = (sessionKey != null) ? attribute : node;
            
            NodeList list = elementNode.getChildNodes();
            
            // The parameter is reused to hold the first child.
            node = list.item(0);
            
            
            if (sessionKey == null) {
                if (node != null) {
                    xmlObject.setValue(XmlTransformer.identity(node.getNodeValue()));
                    return xmlObject;
                }
            }
            // Reached with a session key or an empty element, so value becomes "" rather than
            // null.
            xmlObject.setValue("");

        }else{
            // Elements with any other local name are rejected with the message in strings[4].
            throw new XmlException(strings[4]);
        }
        
        return xmlObject;
    }

       
    /**
     * Przetwarza CRLSingleExtension do kształtu elementu XML
     * @param prefix
     * @param charsetName
     */
    
    public byte[] encodeXML(String prefix, String charsetName) {
        final String sessionKey = DataObject.getSessionKey();
        XmlWriter writer = new XmlWriter(prefix, charsetName);
        
        writer.writeIndentedText(strings[3]);
        
        // text starts as oidNameValue and is replaced by value only when the session key is null,
        // after the end tag is written; with a session key no attribute or end tag is written, and
        // the check at 553 tests oidNameValue.
        String text = oidNameValue;
            if(sessionKey==null){
            if(oidNameValue!=null){
        // The attribute is left out when oidNameValue is null.
        writer.writeAttribute(strings[2],oidNameValue);
        
    }
        
        writer.writeEndTag(valid);
        text = value;
        }
        if(text!=null){
            // value goes through writeEscaped rather than being written raw.
            writer.writeEscaped(value);
        }
        
        // Finishes with the same name decode checks, so the element this writes is accepted by
        // decode.
        writer.writeElement(strings[0]);
                        
        return writer.toByteArray();
        
    }

    /**
     * Pobiera i ustawia nazwę OID
     */
    public String getOidNameValue() {
        return oidNameValue;
    }

    public void setOidNameValue(String oidNameValue) {
        this.oidNameValue = oidNameValue;
    }
 
   }
