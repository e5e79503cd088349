package pl.com.galmelix.crypto.settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.config.ConfigUtil;
import pl.com.galmelix.crypto.provider.NamedUri;
import pl.com.galmelix.crypto.provider.hardware.HardwareProvider2;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.XMLDecoder;
import pl.com.galmelix.xml.XmlWriter;

public class ProviderStore {

    public static final String tagRoot;

    public static final String tagItem;

    public static final String tagLocation;
    public static final String tagName;
    public static final String tagEntry;

    private ProviderStore() {
    }

    public static boolean ensureStoreFile() {
        if (!SdkSettings.isUseExternalProviders())
            return false;

        File file = new File(getFilePath());
        if (!file.exists()) {
            return createDefaultStore();
        }

        return true;
    }

    public static boolean createDefaultStore() {
        try {
            byte[] emptyXml = toEmptyXml(strings[6]);
            DataWriter.writeData(getFilePath(), emptyXml);

            return true;
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return false;
    }

    public static List<NamedUri> addProvider(NamedUri namedUri, List<NamedUri> providerList) {
        try {
            if (providerList == null) {
                providerList = loadProviders();
            }
            if (providerList == null || providerList.isEmpty()) {
                providerList = new ArrayList<>();
            }

            providerList.add(namedUri);
            saveProviders(providerList);

            System.out.println(strings[2] + Thread.currentThread() + " " + new Date()
                    + strings[11] + new File(namedUri.getUri()).getPath());

            return providerList;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    public static boolean hasProvider(NamedUri namedUri, List<NamedUri> providerList) {
        try {
            if (providerList == null) {
                providerList = loadProviders();
            }

            if (providerList == null || providerList.isEmpty())
                return false;
        } catch (Exception ex) {

            return false;
        }

        Integer indexOfProvider = namedUri.indexOfUri(providerList);
        if (indexOfProvider != null) {
            System.out.println(strings[13]
                    + Thread.currentThread() + " " + new Date() + strings[10]
                    + new File(namedUri.getUri()).getPath() + strings[4]);

            return true;
        }

        return false;
    }

    /**
     * Remove NamedUri from providers list.
     *
     * @param namedUri provider to be deleted
     * @return true if provider removed
     */
    public static boolean removeProvider(NamedUri namedUri) {
        boolean ret = false;

        try {
            List<NamedUri> providerList = loadProviders();

            int indexOfProvider = namedUri.indexOfUri(providerList);
            ret = providerList.remove(indexOfProvider) != null;

            saveProviders(providerList);
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return ret;
    }

    public static boolean isProviderUsable(NamedUri namedUri) {
        try {
            File providerFile = new File(namedUri.getUri().getPath());
            HardwareProvider2 provider = new HardwareProvider2(providerFile.getAbsolutePath());
            provider.open();
            provider.close();
        } catch (Exception e) {

            return false;
        }

        return true;
    }

    public static List<NamedUri> loadProviders() throws TransportException {
        File providerStoreFile = new File(getFilePath());
        if (!providerStoreFile.exists()) {
            return Collections.emptyList();
        }

        byte[] dataFromUri = DataReader.readFromFile(providerStoreFile.getAbsolutePath());

        return parseProviders(dataFromUri);
    }

    public static boolean saveProviders(List<NamedUri> providerList) {
        try {
            byte[] providerData = toXml(strings[17], providerList);

            DataWriter.writeData(getFilePath(), providerData);

            return true;
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return false;
    }

    public static byte[] toEmptyXml(String encoding) {
        XmlWriter xmlWriter = new XmlWriter("", encoding);

        xmlWriter.writeTextChecked(StringUtil.replace(strings[9], strings[21], encoding), true);
        xmlWriter.writeStartTag(strings[1], true);
        xmlWriter.writeElement(strings[16]);

        return xmlWriter.toByteArray();
    }

    public static byte[] toXml(String encoding, List<NamedUri> providerList) {
        if (providerList == null)
            return toEmptyXml(encoding);

        if (providerList.isEmpty())
            return toEmptyXml(encoding);

        XmlWriter xmlWriter = new XmlWriter("", encoding);

        xmlWriter.writeTextChecked(StringUtil.replace(strings[12], strings[14], encoding), true);
        xmlWriter.writeStartTag(strings[16], true);

        for (NamedUri namedUri : providerList) {
            xmlWriter.writeRawBytes(namedUri.toXml(encoding));
        }

        xmlWriter.writeElement(strings[16]);

        return xmlWriter.toByteArray();
    }

    public static List<NamedUri> parseProviders(final byte[] data) throws TransportException {
        try {
            XMLDecoder decoder = new XMLDecoder();
            Node fistChild = decoder.decode(new ByteArrayInputStream(data)).getFirstChild();

            return readProviders(fistChild);
        } catch (Exception e) {
            System.out.println(strings[2] + Thread.currentThread() + " " + new Date() + strings[18]);
            // a store that cannot be read is not taken for an empty one, which saving would overwrite
            throw new TransportException(e.getMessage(), e);
        }
    }

    public static List<NamedUri> readProviders(Node node) {
        List<NamedUri> list = new ArrayList<>();
        NodeList childNodes = node.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            String localName = child.getLocalName();

            if (strings[7].equals(localName)) {
                NamedUri namedUri = NamedUri.fromXml(child);
                if (namedUri != null) {
                    list.add(namedUri);
                }
            }
        }
        return list;
    }

    private static String getFilePath() {
        StringBuilder builder = new StringBuilder();

        String externalPath = ConfigUtil.getProperty(strings[19]);
        Path path = null;
        if (externalPath != null) {
            path = new File(externalPath).toPath();
        }
        if (path != null && Files.exists(path)) {
            builder.append(externalPath);
        } else {
            builder.append(System.getProperty(strings[15]));
        }

        builder.append(File.separatorChar)
                .append(strings[3]);

        return builder.toString();
    }

    /**
     * Decoded string constants.
     */
    private static final String[] strings;

    static {
        // Decodes the string constants used by this class.
        String[] decoded = new String[22];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u0018';
        int position = -1;
        int key = 113;
        boolean secondPart = false;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 55;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            partLength = '\u000e';
            position = -1;
            key = 75;
            secondPart = true;
        }

        strings = decoded;

        tagLocation = strings[8];

        tagName = strings[5];

        tagEntry = strings[20];

        tagRoot = strings[16];

        tagItem = strings[0];
    }
}
