package pl.com.galmelix.localstore;

import java.io.File;

import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.settings.Settings;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.xml.AbstractXmlNode;

public class LocalCertStore {

    private static String filePath;
    private static LocalCertStore instance;

    static LocalStore bundledStore;
    static LocalStore fallbackStore;
    static LocalStore globalStore;
    static LocalStore localStore;
    static LocalStore overrideStore;

    private LocalCertStore(String filePath) {
        AbstractXmlNode[] nodes = LocalStore.getNodes();
        try {
            LocalCertStore.filePath = filePath;
            byte[] i = DataReader.readFromFile(stringTable[0]);
            Settings k = Settings.readGlobalSettingsFromBuffer(new String(i, stringTable[2]));
            bundledStore = k.getLocalStore();
            i = DataReader.readFromFile(stringTable[3]);
            k = Settings.readGlobalSettingsFromBuffer(new String(i, stringTable[ 1]));
            fallbackStore = k.getLocalStore();
            File file = null;
            if (filePath != null) {
                file = new File(filePath);
            }

            if ((nodes != null && file == null) || !file.exists()) {
                localStore = new LocalStore();
            } else {
                i = DataReader.readFromFile(filePath);
                k = Settings.readGlobalSettingsFromBuffer(new String(i, stringTable[1]));
                localStore = k.getLocalStore();
                // without the node table the loaded store is replaced by an empty one
                if (nodes == null) {
                    localStore = new LocalStore();
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void initialize(String filePath) {
        AbstractXmlNode[] nodes = LocalStore.getNodes();
        if (nodes != null && instance == null) {
            instance = new LocalCertStore(filePath);
        }
    }

    // searches the bundled, fallback and global stores in turn and keeps a hit in the local store
    public static CACert getCACert(Certificate certificate) throws CryptoException {
        AbstractXmlNode[] nodes = LocalStore.getNodes();
        CACert ret;
        ret = bundledStore.getCACert(certificate);
        if (nodes != null && ret == null) {
            ret = fallbackStore.getCACert(certificate);
        }
        if (nodes != null && ret == null && globalStore != null) {
            ret = globalStore.getCACert(certificate);
        }
        if (nodes != null && ret != null) {
            localStore.addCACert(ret, false);
        }
        return ret;
    }

    public static void setOverrideStore(LocalStore store) {
        overrideStore = store;
    }

    // certificates already present in the override store are not added to the local store
    public static void addCACert(Certificate certificate, CACert caCert) throws CryptoException {
        AbstractXmlNode[] nodes = LocalStore.getNodes();
        if (nodes != null && overrideStore.getCACert(certificate) != null) {
            return;
        }
        (nodes != null ? localStore : overrideStore).addCACert(caCert, false);
    }

    public static void save() {
        try {
            if (filePath != null) {
                Settings instance = Settings.getInstance();
                instance.setLocalStore(localStore);
                byte[] i = instance.encodeXML(stringTable[1]);
                DataWriter.writeData(filePath, i);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private final static String[] stringTable = new String[4];

    // fills the string table from its encoded form
    static {
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0013';
        int offset = -1;
        int key = 10;
        boolean lastBlock = false;
        while (true) {
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(++offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 86;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 98;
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
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0005';
            offset = -1;
            key = 4;
            lastBlock = true;
        }
    }
}
