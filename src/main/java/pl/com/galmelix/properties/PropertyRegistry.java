/*
 * Loads two bundled property resources at class initialisation and routes each key to one of three
 * settings classes by its prefix. setProperty is the single entry point for that routing, and
 * dumpProperties merges what the three classes hold back into one printable listing. The string
 * table must be filled before any of this runs, so its initialiser comes first in the class. A
 * static int array, counterState, is also kept and is read by dumpProperties to decide whether to
 * bump a counter held by AbstractXmlNode.
 */
package pl.com.galmelix.properties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.properties.internal.ProviderSettings;
import pl.com.galmelix.properties.internal.LocalStoreSettings;
import pl.com.galmelix.xml.AbstractXmlNode;

public class PropertyRegistry {

    private static final String[] stringTable = new String[5];

    // fills the string table from its encoded form
    static {
        // counterState is set here, before any other static code runs, so dumpProperties finds it
        // non-null unless setCounterState later passes null.
        setCounterState(new int[2]);
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0014';
        int offset = -1;
        int key = 127;
        boolean lastBlock = false;
        while (true) {
            if (encoded.isEmpty()) {
                break;
            }
            // The character at each chunk's start gives that chunk's length, and each of the
            // following characters is XORed with key ^ mask, where mask cycles through seven
            // values by position.
            char[] chars = encoded.substring(++offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            stringTable[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block, a second block with its own key is decoded into the same
            // table, continuing from the current count.
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0014';
            offset = -1;
            key = 110;
            lastBlock = true;
        }
    }

    private static Properties properties;

    private static int[] counterState;

    public static void setProperty(final String key, final String value) {
        try {
            // The prefix in slot 4 is tested before the one in slot 2, so a key that starts with
            // both goes to LocalStoreSettings. Any exception, including the NullPointerException
            // from a null key, is printed and swallowed.
            if (key.startsWith(stringTable[4])) {
                LocalStoreSettings.set(key, value);
                return;
            }

            if (key.startsWith(stringTable[2])) {
                ProviderSettings.set(key, value);
                return;
            }

            SdkSettings.set(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static {
        try {
            properties = new Properties();
            properties.load(PropertyRegistry.class.getResourceAsStream(stringTable[0]));
            loadProperties(PropertyRegistry.class.getResourceAsStream(stringTable[3]));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void loadProperties(final InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(inputStream);
        for (final Map.Entry<Object, Object> objectObjectEntry : properties.entrySet()) {
            setProperty((String) objectObjectEntry.getKey(), (String) objectObjectEntry.getValue());
        }
    }

    public static String dumpProperties() {
        final Properties properties = new Properties();
        // putAll overwrites on a repeated key, so the order fixes precedence: a key present in
        // both ProviderSettings and SdkSettings is listed with the SdkSettings value.
        properties.putAll(LocalStoreSettings.getProperties());
        properties.putAll(ProviderSettings.getProperties());
        final int[] counts = getCounterState();
        properties.putAll(SdkSettings.getProperties());
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintStream printStream = new PrintStream(baos);
        properties.list(printStream);
        final String propertiesDump = baos.toString();
        // The AbstractXmlNode counter is raised by one only when counterState is null.
        if (counts == null) {
            int counter = AbstractXmlNode.getState();
            counter++;
            AbstractXmlNode.setState(counter);
        }
        return propertiesDump;
    }

    public static void main(String[] args) throws CryptoException, IOException {
        String test = stringTable[1];

        setProperty(test, String.valueOf(true));

        System.out.println(dumpProperties());
        // The counter state is reset to a new two-element array only when the AbstractXmlNode
        // counter reads zero.
        if (AbstractXmlNode.getState() == 0) {
            setCounterState(new int[2]);
        }
    }

    public static void setCounterState(int[] counts) {
        counterState = counts;
    }

    public static int[] getCounterState() {
        return counterState;
    }
}
