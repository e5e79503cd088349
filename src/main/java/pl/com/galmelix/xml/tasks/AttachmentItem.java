package pl.com.galmelix.xml.tasks;

import java.net.URISyntaxException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Format pozycji mapy plikow dolaczanych do wysylanego dokumentu
 *
 */

public class AttachmentItem extends AbstractXmlNode
{
    /** Nazwa elementu reprezentujacego plik */
    public static final String elementName;

    /** Referencja do pliku na ktory wskazuje {@link #uri} */
    private java.net.URI referenceURI = null;

    /** OUri pliku */
    private java.net.URI uri;

    /**
     * Zwraca referencje do pliku
     * @return URI referencji
     */
    public java.net.URI getReferenceURI() {
        return referenceURI;
    }

    /**
     * Ustawia referencje do pliku
     * @param referenceURI referencja do ustawienia
     */
    public void setReferenceURI(java.net.URI referenceURI) {
        this.referenceURI = referenceURI;
    }

    /**
     * Zwraca URI pliku
     * @return URI pliku
     */
    public java.net.URI getURI() {
        return uri;
    }

    /**
     * Ustawia URI pliku
     * @param uri URI do ustawienia
     */
    public void setURI(java.net.URI uri) {
        this.uri = uri;
    }

    /**
     * Pobiera reprezentacje wezla XML
     * @param namespacePrefix prefiks namespace dolaczany do nazwy tagu wezla
     * @param encoding uzyte kodowanie
     * @return tablica bajtow z felementem
     */
    public byte[] encodeXML(String namespacePrefix, String encoding)
    {
        String sessionKey = DataObject.getSessionKey();
        XmlWriter xmlWriter = new XmlWriter(namespacePrefix, encoding);
        xmlWriter.writeStartTag(strings[1], initialized);

        URI uri = new URI();
        uri.setValue(this.uri.toASCIIString());
        xmlWriter.writeRawBytes(uri.encodeXML(namespacePrefix, encoding));

        if (sessionKey == null)
        {
            if (referenceURI != null)
            {
                ReferenceURI referenceUri = new ReferenceURI();
                referenceUri.setValue(referenceURI.toASCIIString());
                xmlWriter.writeRawBytes(referenceUri.encodeXML(namespacePrefix, encoding));
            }
            xmlWriter.writeElement(strings[8]);
        }
        return xmlWriter.toByteArray();
    }

    /**
     * Pobiera obiekt z wezla XML
     * @param node wezel do racowania
     * @throws XmlException w razie problemow z ralizacja zadan
     * @return pozycja mapy plikow
     */
    public static AttachmentItem decode(Node node) throws XmlException
    {
        String sessionKey = DataObject.getSessionKey();
        AttachmentItem attachment = new AttachmentItem();
        NodeList list = node.getChildNodes();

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

            if (!nodeName.equals(strings[7]))
            {
                if (!list.item(i).getLocalName().equals(strings[6])) continue;

                ReferenceURI referenceURINode = ReferenceURI.decode(list.item(i));
                try
                {
                    attachment.setReferenceURI(referenceURINode.toURI());
                }
                catch (URISyntaxException use)
                {
                    throw new XmlException(strings[0] +
                                           referenceURINode +
                                           strings[4] +
                                           strings[8]);
                }
            }
            else
            {
                URI uriNode = URI.decode(list.item(i));

                try
                {
                    attachment.setURI(uriNode.toURI());
                }
                catch (URISyntaxException use)
                {
                    throw new XmlException(strings[3] +
                                           uriNode +
                                           strings[2] +
                                           strings[8]);
                }
            }
        }

        if (list.getLength() == 0)
        {
            throw new XmlException(strings[5]);
        }

        return attachment;
    }

    // strings array
    private static final String[] strings;

    // decodes the string table: two encoded parts, each a sequence of length-prefixed chunks
    static
    {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = '*';
        int position = -1;
        int base = 79;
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
            chunkLength = 3;
            position = -1;
            base = 2;
            lastPart = true;
        }

        strings = decoded;
        elementName = strings[8];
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
                return 45;
            case 1:
                return 21;
            case 2:
                return 12;
            case 3:
                return 69;
            case 4:
                return 79;
            case 5:
                return 51;
            default:
                return 83;
        }
    }
}
