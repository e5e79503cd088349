package pl.com.galmelix.xml.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.xml.signature.engine.core.exceptions.FormatException;
import pl.xml.signature.engine.core.input.XmlContent;
import pl.xml.signature.engine.core.transforms.TransformContext;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.xml.XMLDecoder;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlHelper;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.XmlWriter;

public class XmlEnvelope extends Envelope {
    public String getXmlText() {
        return xmlText;
    }

    private String xmlText = "";

    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0005';
        int offset = -1;
        outer: while (true) {
            int key = 11;
            offset++;
            if (encoded.isEmpty()) {
                strings = decoded;
                break;
            }
            String chunk = encoded.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int stageCopy = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int currentKey = key;
                int started;
                if (charCount <= 1) {
                    started = 0;
                } else {
                    started = 1;
                }
                while (true) {
                    if (started != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int keyCopy = currentKey;
                        limit = limitCopy;
                        if (limitCopy <= charIndex) {
                            String value = new String(buffer).intern();
                            int limitAtEnd = limit;
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(offset);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(offset);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0005';
                                    offset = -1;
                                    break;
                            }
                            key = 80;
                            offset++;
                            chunk = encoded.substring(offset, offset + chunkLength);
                            stage = 0;
                            break;
                        }
                        started = 0;
                        continue;
                    }
                    int mixKey = currentKey;
                    char[] target = buffer;
                    int position = charIndex;
                    while (true) {
                        char[] targetCopy = target;
                        int positionCopy = position;
                        int mixKeyCopy = mixKey;
                        char original = target[position];
                        int salt;
                        switch (charIndex % 7) {
                            case 0:
                                salt = 16;
                                break;
                            case 1:
                                salt = 15;
                                break;
                            case 2:
                                salt = 108;
                                break;
                            case 3:
                                salt = 59;
                                break;
                            case 4:
                                salt = 57;
                                break;
                            case 5:
                                salt = 105;
                                break;
                            default:
                                salt = 15;
                                break;
                        }
                        targetCopy[positionCopy] = (char) (original ^ (mixKeyCopy ^ salt));
                        charIndex++;
                        if (currentKey != 0) {
                            started = 1;
                            break;
                        }
                        mixKey = currentKey;
                        target = buffer;
                        position = currentKey;
                    }
                }
            }
        }
    }

    public XmlEnvelope(String xmlText) {
        this.xmlText = xmlText;
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new EnvelopeNamespaceContext());
    }

    @Override
    public byte[] buildMessage(String namespaceName, String indent) {
        try {
            XmlWriter xmlWriter = new XmlWriter(namespaceName, indent);
            int a = SignatureElement.checkState();
            xmlWriter.writeIndentedText(NamespacePrefix.get() + strings[7]);
            String ns = strings[0];
            String value = NamespacePrefix.get();
            if (a == 0) {
                if (value.length() > 0)
                    ns = ns + "" + NamespacePrefix.get().substring(0, NamespacePrefix.get().length() - 1);
                xmlWriter.writeAttribute(ns, strings[4]);
                value = id;
            }
            if (value != null)
                xmlWriter.writeAttribute(strings[2], id);
            xmlWriter.writeEndTag(true);
            try {
                Document doc = XmlHelper.getWhitespaceFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8)));
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(strings[8], strings[3]);
                StringWriter stringWriter = new StringWriter();
                transformer.transform(new DOMSource(doc.getFirstChild()), new StreamResult(stringWriter));
                xmlWriter.writeRawText(stringWriter.toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw sneakyThrow(e);
            }
            xmlWriter.writeElement(NamespacePrefix.get() + strings[6]);
            return xmlWriter.toByteArray();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public byte[] buildMessageWithPrefix(String prefix, String namespaceName, String indent) {
        return null;
    }

    public Node decodeNode(Node element) throws CryptoException {
        Node node = null;
        try {
            byte[] bytesToProcess = encodeNode(element);
            XMLDecoder decoder = new XMLDecoder();
            node = XmlHelper.findRootElement(decoder.decode(bytesToProcess));
        } catch (Exception e) {
            e.printStackTrace();
            throw new CryptoException(strings[5], e);
        }
        return node;
    }

    public byte[] encodeNode(Node node) throws CryptoException {
        try {
            return transformNode(node).toBytes();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CryptoException(strings[1], ex);
        }
    }

    private XmlContent transformNode(Node node) throws FormatException, IOException {
        TransformContext.initialize();
        Element transformElement = (Element) element;
        TransformContext transformContext = new TransformContext(transformElement, "");
        XmlContent content = new XmlContent(node);
        content = transformContext.apply(content);
        return content;
    }


    public static Envelope fromNode(Node envelopeElement) throws XmlException {
        if (envelopeElement.getLocalName().equals(strings[9])) {
            XmlEnvelope blobEnvelope = null;
            try {
                byte[] content = XmlTransformer.serialize(envelopeElement);
                String xmlText = new String(content, StandardCharsets.UTF_8);
                blobEnvelope = new XmlEnvelope(xmlText);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return blobEnvelope;
        }
        throw new XmlException(strings[10]);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
