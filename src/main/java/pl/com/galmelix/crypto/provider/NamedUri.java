package pl.com.galmelix.crypto.provider;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.XmlWriter;

/**
 * URI połączony z nazwą.
 */
public class NamedUri {

    /**
     * Nazwa, czyli tag XML. Wykorzystywane do serializacji.
     */
    public static final java.lang.String xmlTag;
    /**
     * Nazwa.
     */
    private String name;
    /**
     * URI.
     */
    private URI uri;
    private static final java.lang.String[] strings;

    static {
        // Dekodowanie napisów zapisanych w postaci zakodowanej (XOR),
        // każdy fragment poprzedzony jest swoją długością.
        java.lang.String[] decoded = new java.lang.String[6];
        int count = 0;
        java.lang.String encoded = "";
        int encodedLength = "".length();
        int segmentLength = 3;
        int position = -1;
        int keyBase = 102;
        boolean secondPart = false;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 25;
                        break;
                    case 2:
                        key = 80;
                        break;
                    case 3:
                        key = 100;
                        break;
                    case 4:
                        key = 86;
                        break;
                    case 5:
                        key = 9;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (keyBase ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new java.lang.String(chars).intern();
            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            segmentLength = 4;
            position = -1;
            keyBase = 12;
        }
        strings = decoded;
        xmlTag = strings[1];
    }

    /**
     * Tworzy nową instancję URI połączonego z nazwą.
     * @param name Nazwa.
     * @param uri URI.
     */
    public NamedUri(String name, URI uri) {
        super();
        this.name = name;
        this.uri = uri;
    }

    /**
     * Zwraca nazwę.
     * @return Nazwa.
     */
    public String getName() {
        return name;
    }

    /**
     * Ustawia nazwę.
     * @param name Nazwa.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Zwraca URI.
     * @return URI.
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Ustawia URI.
     * @param uri URI.
     */
    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * Sprawdza, czy URI tego obiektu jest równy URI drugiego obiektu.
     * @param other Drugi URI.
     * @return <code>true</code>, jeśli URI obu obiektów są równe, <code>false</code>, jeśli nie.
     */
    public boolean sharesUriWith(NamedUri other) {
        return hasUri(other.uri);
    }

    /**
     * Sprawdza, czy URI tego obiektu jest równy danemu.
     * @param uri URI, z którym ma być porównywany URI tego obiektu.
     * @return <code>true</code>, jeśli URI podane w parametrze jest równe URI tego obiektu, <code>false</code>, jeśli nie.
     */
    public boolean hasUri(URI uri) {
        return this.uri.equals(uri);
    }

    /**
     * Zwraca pozycję obiektu o takim samym URI co w wywołaniu na liście NamedUri. Jeśli takiego nie ma, zwraca <code>null</code>.
     * @param list Lista NamedUri do sprawdzenia.
     * @return Pozycja szukanego obiektu lub <code>null</code>.
     */
    public Integer indexOfUri(List<NamedUri> list) {
        AbstractXmlNode[] resourceTable = ProviderException.getResourceTable();
        for (int i = 0; i < list.size(); i++) {
            boolean isThisUri = list.get(i).sharesUriWith(this);
            if (resourceTable == null) {
                return isThisUri ? 1 : 0;
            }
            if (isThisUri) {
                return i;
            }
        }
        return null;
    }

    /**
     * Zwraca ten obiekt zserializowany do postaci XML.
     * @param encoding Kodowanie XML.
     * @return Tablica bajtów z obiektem w formacie XML.
     */
    public byte[] toXml(String encoding) {
        XmlWriter writer = new XmlWriter("", encoding);
        writer.writeStartTag(strings[2], true);
        writer.writeStartTag(strings[4], false);
        writer.writeEscaped(name);
        writer.writeElement(strings[4]);
        pl.com.galmelix.xml.tasks.URI uri = new pl.com.galmelix.xml.tasks.URI();
        uri.setValue(this.uri.toASCIIString());
        writer.writeRawBytes(uri.encodeXML("", encoding));
        writer.writeElement(strings[1]);
        return writer.toByteArray();
    }

    /**
     * Deserializuje obiekt z podanego node'a XML.
     * @param node Node XML.
     * @return Obiekt lub <code>null</code>, jeśli node nie reprezentuje obiektu klasy NamedUri.
     */
    public static NamedUri fromXml(Node node) {
        String name = null;
        AbstractXmlNode[] resourceTable = ProviderException.getResourceTable();
        URI uri = null;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength() && resourceTable != null; i++) {
            try {
                String childName = children.item(i).getLocalName();
                if (childName == null) {
                    continue;
                }
                boolean isName = childName.equals(strings[3]);
                if (isName) {
                    name = XmlTransformer.identity(children.item(i).getChildNodes().item(0).getNodeValue());
                    continue;
                }
                boolean isUri = childName.equals(strings[0]);
                if (isUri) {
                    try {
                        uri = pl.com.galmelix.xml.tasks.URI.decode(children.item(i)).toURI();
                    }
                    catch (Exception e) {
                        // niepoprawny URI jest pomijany
                    }
                    continue;
                }
                boolean isUriFile = childName.equals(strings[5]);
                if (isUriFile) {
                    String uriFileName = XmlTransformer.identity(children.item(i).getChildNodes().item(0).getNodeValue());
                    uri = new File(uriFileName).toURI();
                }
            }
            catch (XmlException e) {
                // węzeł, którego nie udało się odczytać, jest pomijany
            }
        }
        if (name != null && uri != null) {
            return new NamedUri(name, uri);
        }
        else {
            return null;
        }
    }
}
