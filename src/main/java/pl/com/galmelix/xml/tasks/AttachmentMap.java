package pl.com.galmelix.xml.tasks;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Format mapy dolaczanych do dokumentu wychodzacego plikow
 *
 */

public class AttachmentMap extends AbstractXmlNode
{
    /** Reprezentacja mapy */
    private Map<java.net.URI, java.net.URI> attachments = null;

    /** Nazwa elementu mapy zalacznikow */
    public final static String mapElementName;

    public AttachmentMap()
    {
        super();
        this.attachments = new HashMap<>();
    }

    /**
     * Pobiera mape zalacznikow do dokumentu
     * @return mapa zalacznikow
     */
    public Map<java.net.URI, java.net.URI> getAttachments() {
        return attachments;
    }

    /**
     * Ustawia mapa zalacznikow do dokumentu
     *
     * @param attachments mapa zalacznikow
     */
    public void setAttachments(Map<java.net.URI, java.net.URI> attachments) {
        this.attachments = attachments;
    }

    /**
     * Pobiera reprezentacje wezla XML
     * @param namespacePrefix prefiks namespace dolaczany do nazwy tagu wezla
     * @param encoding uzyte kodowanie
     * @return tablica bajtow reprezentujaca mape plikow
     */
    public byte[] encodeXML(String namespacePrefix, String encoding)
    {
        XmlWriter xmlWriter = new XmlWriter(namespacePrefix,encoding);
        String sessionKey = DataObject.getSessionKey();
        xmlWriter.writeStartTag(strings[3], initialized);

        for (Iterator<Map.Entry<java.net.URI, java.net.URI>> i = attachments.entrySet().iterator(); i.hasNext();)
        {
            final AttachmentItem attachment = new AttachmentItem();
            Map.Entry<java.net.URI, java.net.URI> mapItem = i.next();
            attachment.setReferenceURI(mapItem.getKey());
            attachment.setURI(mapItem.getValue());

            xmlWriter.writeRawBytes(attachment.encodeXML(namespacePrefix, encoding));
            if (sessionKey != null)
            {
                return xmlWriter.toByteArray();
            }
        }

        xmlWriter.writeElement(strings[3]);
        return xmlWriter.toByteArray();
    }

    /**
     * Pobiera obiekt z wezla XML
     * @param node wezel do racowania
     * @throws XmlException w razie problemow z ralizacja zadan
     * @return mapa zalacznikow
     */
    public static AttachmentMap decode(Node node) throws XmlException
    {
        AttachmentMap attachmentMap = new AttachmentMap();
        String sessionKey = DataObject.getSessionKey();
        attachmentMap.setNode(node);
        NodeList list = node.getChildNodes();
        Map<java.net.URI, java.net.URI> attachmentsTmp = new HashMap<>();

        for (int i = 0; i < list.getLength(); i++)
        {
            if (sessionKey != null)
            {
                break;
            }

            String nodeName = list.item(i).getLocalName();
            if (nodeName == null)
            {
                // text nodes have no local name; skip them
                continue;
            }

            if (nodeName.equals(strings[5]))
            {
                final AttachmentItem attachment = AttachmentItem.decode(list.item(i));
                java.net.URI referenceURI = attachment.getReferenceURI();
                java.net.URI uri = attachment.getURI();
                try
                {
                    if (referenceURI == null)
                    {
                        referenceURI = new java.net.URI(CommonUtils.getFileNameFromURI(uri));
                    }
                }
                catch (URISyntaxException use)
                {
                    throw new XmlException(strings[1] +
                                           attachment +
                                           strings[2] +
                                           strings[0]);
                }
                attachmentsTmp.put(referenceURI, uri);
            }
        }

        if (sessionKey != null)
        {
            return attachmentMap;
        }
        attachmentMap.setAttachments(attachmentsTmp);
        if (list.getLength() == 0)
        {
            throw new XmlException(strings[4]);
        }

        return attachmentMap;
    }

    // strings array
    private static final String[] strings;

    // decodes the string table: two encoded parts, each a sequence of length-prefixed chunks
    static
    {
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = '\r';
        int position = -1;
        int base = 23;
        boolean lastPart = false;

        while (true)
        {
            if (encoded.isEmpty()) {
                break;
            }
            String chunk = encoded.substring(++position, position + chunkLength);
            decoded[count++] = decodeChunk(chunk, base);

            if ((position += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart)
            {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '*';
            position = -1;
            base = 39;
            lastPart = true;
        }

        strings = decoded;
        mapElementName = strings[3];
    }

    /**
     * Decodes one chunk of the string table
     *
     * @param chunk encoded characters
     * @param base value mixed into the mask of every character
     * @return decoded, interned string
     */
    private static String decodeChunk(String chunk, int base)
    {
        char[] chars = chunk.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ (base ^ maskFor(i)));
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Returns the mask for a character position
     *
     * @param position character position in the chunk
     * @return mask value
     */
    private static int maskFor(int position) {
        switch (position % 7) {
            case 0:
                return 65;
            case 1:
                return 41;
            case 2:
                return 17;
            case 3:
                return 31;
            case 4:
                return 64;
            case 5:
                return 64;
            default:
                return 81;
        }
    }
}
